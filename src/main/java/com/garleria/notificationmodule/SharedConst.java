/*
 * Holds, for the whole process, the component class that notification toggle broadcasts target; it
 * stays null until set.
 */
package com.garleria.notificationmodule;

public class SharedConst {

    public static Class mActionIntentClass;
    public static void setActionIntentClass(Class cls){
        mActionIntentClass = cls;
    }

    public static Class getActionIntentClass(){
        return mActionIntentClass;
    }

}
