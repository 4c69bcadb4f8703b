package com.melterio.fileBrowser.createNew;

import com.melterio.basic.Mapper;
import com.melterio.pluginsInterfaces.EpicRunner;

/**
 * The base class for contract presenter compounds
 */
public class MelterioUIFlows<UIHandlerType> {
    protected final Mapper mMapper;
    /** The Epic Runner to perform epic requests */
    protected EpicRunner mEpicRunner;
    /** The view providing the "callbacks" for the ui presenter */
    protected UIHandlerType mUiHandler;

    public MelterioUIFlows(Mapper m, UIHandlerType uiHandler) {
        mMapper = m;
        // The epic runner is taken from the mapper once, so the mapper must already hold an
        // EpicRunner when this is built.
        mEpicRunner = mMapper.getValueForKey(EpicRunner.class);
        mUiHandler = uiHandler;
    }
}
