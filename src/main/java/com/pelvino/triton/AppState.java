package com.pelvino.triton;

public class AppState
{
    //region CUSTOM METHODS
    public  static boolean  isKilled()          {return(state != null && state.equals("killed"));}
    /**
     * Null is ignored, so state is never null after this call.
     */
    public  static  void    setState(String state)   {if (state != null) AppState.state   = state;}
    //endregion

    //region GLOBALS
    private static  String    state   = "None";
    //endregion
}
