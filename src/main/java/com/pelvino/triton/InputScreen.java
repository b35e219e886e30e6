package com.pelvino.triton;

import java.util.HashMap;

/**
 * Arguments for the input screen, in the form InputFragment.applyArguments reads them.
 */
public class InputScreen {

    public static HashMap<String, String> buildArgs(String key, String value) {
        HashMap<String, String> args = new HashMap<>();
        args.put(key, value);
        return args;
    }
}
