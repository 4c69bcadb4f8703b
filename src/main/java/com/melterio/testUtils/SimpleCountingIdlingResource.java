package com.melterio.testUtils;

import android.support.test.espresso.IdlingResource;
import android.support.test.espresso.core.deps.guava.base.Preconditions;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * IdlingResource which has a counter per resource -> when no resource is still counting, it is idle.
 * In every time we starting async task {@link #increment(String)} should be called
 * before start async and after its finish must call {@link #decrement(String)}
 */
public final class SimpleCountingIdlingResource implements IdlingResource {

    private final String mSimpleCountingName;
    private volatile IdlingResource.ResourceCallback resourceCallback;
    /**
     * Per-name counters; the resource is idle only when this map holds no entries.
     */
    private final CounterMap mResourcesCounter = new CounterMap();

    private final AtomicInteger counter = new AtomicInteger(0);

    /**
     * Creates a SimpleCountingIdlingResource with the given resource name.
     */
     public SimpleCountingIdlingResource(String resourceName) {
        mSimpleCountingName = Preconditions.checkNotNull(resourceName);
    }


    @Override
    public String getName() {
        return mSimpleCountingName;
    }

    @Override
    public boolean isIdleNow() {
        logWaitingResources();
        // Entries holding -1 also count as waiting here, so a decrement with no matching increment
        // keeps the resource busy until that name is incremented again.
        return mResourcesCounter.countWaitingResources() == 0;
    }

    @Override
    public void registerIdleTransitionCallback(IdlingResource.ResourceCallback resourceCallback) {
        this.resourceCallback = resourceCallback;
    }

    /**
     * Must be called before the async work starts, with the same name later passed to decrement.
     */
    public void increment(String resourceName) {
        int counterVal = mResourcesCounter.add(resourceName);

        // Zero here means this increment cancelled an earlier unmatched decrement, so that name
        // stopped waiting.
        if (counterVal == 0) {
            if (resourceCallback != null) {
                resourceCallback.onTransitionToIdle();
            }
        }
        // This total only grows and is never read by the idle check.
        counter.getAndIncrement();
    }

    public void decrement(String resourceName) {
        // Returns 0 when the last pending count for the name is cleared, or -1 when nothing was
        // pending.
        int counterVal = mResourcesCounter.remove(resourceName);

        // The callback fires only when this name reaches zero and no other name is still pending.
        if (counterVal == 0 && mResourcesCounter.countWaitingResources() == 0) {
            // we've gone from non-zero to zero. That means we're idle now! tell everyone.
            if (resourceCallback != null) {
                resourceCallback.onTransitionToIdle();
            }
        }
    }

    public void logWaitingResources() {
        mResourcesCounter.logWaitingResources();
    }

    private class CounterMap {
        private final ConcurrentMap<String, Integer> mResourcesName = new ConcurrentHashMap<>();

        /**
         * @return amount of resources that still count down to 0
         */
        public Integer countWaitingResources() {
            // The lock makes each read-and-update step atomic across callers; the concurrent map
            // alone would not cover the containsKey/get/put sequence.
            synchronized (mResourcesName) {
                Integer count = 0;
                for (Map.Entry<String, Integer> resource : mResourcesName.entrySet()) {
                    if (resource.getValue() >= 0) {
                        ++count;
                    }
                }
                return count;
            }
        }

        /**
         * @return amount of resources in the map
         */
        public Integer size() {
            synchronized (mResourcesName) {
                return mResourcesName.size();
            }
        }

        /**
         * increase given resource counter
         *
         * @param resourceName name of resource
         * @return updated resource counter
         */
        public Integer add(String resourceName) {
            synchronized (mResourcesName) {
                Integer count;
                if (mResourcesName.containsKey(resourceName)) {
                    count = mResourcesName.get(resourceName);
                    // A -1 entry records an unmatched decrement; this increment balances it and
                    // drops the entry.
                    if (count == -1) {
                        mResourcesName.remove(resourceName);
                        count = 0;
                    } else {
                        mResourcesName.put(resourceName, ++count);
                    }
                } else {
                    count = 1;
                    mResourcesName.put(resourceName, count);
                }
                return count;
            }
        }

        /**
         * decrease given resource counter
         *
         * @param resourceName name of resource
         * @return update resource counter
         */
        public Integer remove(String resourceName) {
            synchronized (mResourcesName) {
                Integer count;
                if (mResourcesName.containsKey(resourceName)) {
                    count = mResourcesName.get(resourceName);
                    // Removing the entry at zero keeps countWaitingResources counting only names
                    // with work outstanding.
                    if (count == 1) {
                        mResourcesName.remove(resourceName);
                        count = 0;
                    } else {
                        mResourcesName.put(resourceName, --count);
                    }
                } else {
                    // A decrement for an unknown name is stored as -1 so a late increment can
                    // cancel it.
                    count = -1;
                    mResourcesName.put(resourceName, count);
                }
                return count;
            }
        }

        /**
         * walks over the waiting resources, a debug hook that currently logs nothing
         */
        public void logWaitingResources() {
            synchronized (mResourcesName) {
                for (Map.Entry<String, Integer> entry : mResourcesName.entrySet()) {
                }
            }
        }
    }
}
