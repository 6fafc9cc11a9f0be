/*
 * Routes the launcher's final result to JamLaunchActivity: status 0 launches the game, and any
 * other status shows the error with its params.
 */
package com.elvorix.common;

public  class LaunchCallbacks {
    JamLaunchActivity launchActivity;
     public LaunchCallbacks()
    {

    }
     LaunchCallbacks(JamLaunchActivity launchActivity)
    {
        this.launchActivity=launchActivity;
    }
    public void dispatch(int status,Object... params)
    {
        if(status==0){
            launchActivity.launchGame(status);
        }else{
            launchActivity.showError(status,params);
        }

    }
}
