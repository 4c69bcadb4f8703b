/*
 * Public-field holder pairing a collaborator list with a more-results flag.
 */
package com.melterio.UseCases.collaboration.models;

import java.util.List;

public class CollaborationSearchResults {
    public List<Collaborator> collaborators;
    public boolean hasMore;

}
