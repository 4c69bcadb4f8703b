package com.melterio.basic;

/**
 * One source to destination pair of a copy, move, rename or delete.
 */
public class SourceDestinationParam {
    /**
     * Both are set once in the constructor and never change afterwards.
     */
    private final String mSource;
    private final String mDestination;

    public SourceDestinationParam(String source, String destination) {
        mSource = source;
        mDestination = destination;
    }

    public String getSource() {
        return mSource;
    }

    public String getDestination() {
        return mDestination;
    }
}
