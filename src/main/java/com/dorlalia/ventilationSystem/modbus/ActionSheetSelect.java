/*
 * Keeps process-wide on/off selection flags for fan mode, loop mode, filter and speed choices as
 * public static booleans that start false. Each setter assigns only its own flag, so choosing one
 * speed or loop mode leaves the others untouched. Any one-of-many rule among a group has to be
 * kept by the callers. Since the fields are public, code can also read or write them directly and
 * skip the setters.
 */
package com.dorlalia.ventilationSystem.modbus;

public class ActionSheetSelect {
    /**
     * Static state lives for the whole process and is shared by every caller. It is reset to false
     * only when the class is loaded again.
     */
    public static boolean fanMode1_select = false;
    public static boolean fanMode2_select = false;

    public static boolean fanLoopMode1_select = false;
    public static boolean fanLoopMode2_select = false;
    public static boolean fanLoopMode3_select = false;
    public static boolean fanLoopMode4_select = false;

    public static boolean fanFilter1_select = false;
    public static boolean fanFilter2_select = false;

    public static boolean fanSpeed1_select = false;
    public static boolean fanSpeed2_select = false;
    public static boolean fanSpeed3_select = false;
    public static boolean fanSpeed4_select = false;


    public static void setFanMode1(boolean flag){
        fanMode1_select = flag;
    }

    public static void setFanMode2(boolean flag){
        fanMode2_select = flag;
    }


    public static void setFanLoopMode1(boolean flag){
        fanLoopMode1_select = flag;
    }


    public static void setFanLoopMode2(boolean flag){
        fanLoopMode2_select = flag;
    }


    public static void setFanLoopMode3(boolean flag){
        fanLoopMode3_select = flag;
    }


    public static void setFanLoopMode4(boolean flag){
        fanLoopMode4_select = flag;
    }



    public static void setFanFilter1(boolean flag){
        fanFilter1_select = flag;
    }

    public static void setFanFilter2(boolean flag){
        fanFilter2_select = flag;
    }

    public static void setFanSpeed1(boolean flag){
        fanSpeed1_select = flag;
    }

    public static void setFanSpeed2(boolean flag){
        fanSpeed2_select = flag;
    }

    public static void setFanSpeed3(boolean flag){
        fanSpeed3_select = flag;
    }

    public static void setFanSpeed4(boolean flag){
        fanSpeed4_select = flag;
    }


}
