/*
 * Adapts the per-name counting idling resource to the IdlingResourceTestsSync calls. waitingFor
 * increments a name's count and resourceIsReady decrements it. getIdlingResource exposes the one
 * counter, named by RESOURCE, for registration with Espresso.
 */
package com.melterio.testUtils;

import android.support.test.espresso.IdlingResource;

public class EspressoIdlingResource implements IdlingResourceTestsSync {
    private final String RESOURCE = "GLOBAL";

    private SimpleCountingIdlingResource mCountingIdlingResource = new SimpleCountingIdlingResource(RESOURCE);


    @Override
    public void waitingFor(String resourceName) {
        mCountingIdlingResource.increment(resourceName);
    }

    @Override
    public void resourceIsReady(String resourceName) {
        mCountingIdlingResource.decrement(resourceName);
    }

    @Override
    public void logWaitingResources() {
        mCountingIdlingResource.logWaitingResources();
    }

    public IdlingResource getIdlingResource() {
        return mCountingIdlingResource;
    }
}
