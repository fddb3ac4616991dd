/*
 * Keeps the FCM device token and the user status in one lazily created instance. As a
 * java.util.Observable, it notifies registered observers every time either value is set. Each
 * notification carries a ValueKey naming the value that changed, so observers can ignore the other
 * one.
 */
package velrilix.tania;

import java.util.Observable;

import velrilix.tania.models.UserStatusModel;

/***
 * Singleton class for easy retrieval of global values used throughout the app
 */
public class GlobalValues extends Observable {
    private String mDeviceToken;
    private UserStatusModel mUserStatus;

    private static GlobalValues mInstance = null;
    public static GlobalValues getInstance() {
        if (mInstance == null) {
            mInstance = new GlobalValues();
        }
        return mInstance;
    }


    public String getDeviceToken() {
        return mDeviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        mDeviceToken = deviceToken;
        // setChanged must precede notifyObservers, or Observable delivers nothing. Observers run
        // synchronously on the caller's thread, even when the new value is null or equal to the
        // old one.
        setChanged();
        notifyObservers(new ValueKey(ValueName.DEVICE_TOKEN));
    }

    public UserStatusModel getUserStatus() {
        return mUserStatus;
    }

    public void setUserStatus(UserStatusModel userStatus) {
        this.mUserStatus = userStatus;
        setChanged();
        notifyObservers(new ValueKey(ValueName.USER_STATUS));
    }



    public enum ValueName {
        DEVICE_TOKEN,
        USER_STATUS
    }

    /**
     * Wraps a ValueName as the argument passed to observers, which compare getKey() against the
     * enum to tell which setter fired.
     */
    public static class ValueKey {
        private final ValueName mValueName;

        public ValueKey(ValueName valueName) {
            this.mValueName = valueName;
        }

        public ValueName getKey() {
            return this.mValueName;
        }
    }

}
