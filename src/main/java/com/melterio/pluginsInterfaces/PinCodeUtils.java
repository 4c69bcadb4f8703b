/*
 * Manages a PIN code: set, update, remove, check whether one exists, and validate; the changing
 * methods throw EpicException, while validate returns a boolean.
 */
package com.melterio.pluginsInterfaces;

import com.melterio.basic.EpicException;

public interface PinCodeUtils {
    boolean shouldValidatePinCode();
    void updatePinCode(String pinCode) throws EpicException;
    void removePinCode() throws EpicException;
    boolean validate(String pinCode);
    boolean isExistPinCode();
    void setPinCode(String pinCode) throws EpicException;
}
