/*
 * Holds constants shared across the app: a no-tone sentinel, custom key codes, the User-Agent that
 * GcallMain sends with its roaming request, a dialing prefix, and a builder for a sixteen-entry
 * dial map.
 */
package com.zentetro;

import java.util.HashMap;
import java.util.Map;

public class GlobalConst
{                         	

    public static final int TONE_NONE	= -1;
    
    /**
     * Custom key codes are derived from this base, so CONTACT is 10001, DIAL is 10002 and SMS is
     * 10003.
     */
    public static final int USER_KEY_CODE_BASE = 10000;
    public static final	int USER_KEY_CODE_CONTACT = USER_KEY_CODE_BASE + 1;
    public static final int USER_KEY_CODE_DIAL = USER_KEY_CODE_BASE + 2;
    public static final int USER_KEY_CODE_SMS = USER_KEY_CODE_BASE + 3;
    
    
    public final static String GCALL_AGENT = "GCALL/Android";
    public final static String GCALL_PREFIX = "00766";
    
    
    /**
     * Builds a new map on each call, with keys 0 to 15 each holding its own four-element array, so
     * a caller that changes one entry affects neither the other keys nor later calls.
     */
    public static final Map<Integer , int[]> getDialMap() {
    	Map<Integer, int[]> keyMap = new HashMap<Integer, int[]>();   
        keyMap.put(0 , new int[]{ 0, 0, 106, 66 });
        keyMap.put(1 , new int[]{ 0, 0, 106, 66 });
        keyMap.put(2 , new int[]{ 0, 0, 106, 66 });
        keyMap.put(3 , new int[]{ 0, 0, 106, 66 });
        keyMap.put(4 , new int[]{ 0, 0, 106, 66 });
        keyMap.put(5 , new int[]{ 0, 0, 106, 66 });
        keyMap.put(6 , new int[]{ 0, 0, 106, 66 });
        keyMap.put(7 , new int[]{ 0, 0, 106, 66 });
        keyMap.put(8 , new int[]{ 0, 0, 106, 66 });
        keyMap.put(9 , new int[]{ 0, 0, 106, 66 });
        keyMap.put(10 , new int[]{ 0, 0, 106, 66 });
        keyMap.put(11 , new int[]{ 0, 0, 106, 66 });
        keyMap.put(12 , new int[]{ 0, 0, 106, 66 });
        keyMap.put(13 , new int[]{ 0, 0, 106, 66 });
        keyMap.put(14 , new int[]{ 0, 0, 106, 66 });
        keyMap.put(15 , new int[]{ 0, 0, 106, 66 });
        
        
        return keyMap;
    }
    
    
}
