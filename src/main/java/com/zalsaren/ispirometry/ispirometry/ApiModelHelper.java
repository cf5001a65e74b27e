package com.zalsaren.ispirometry.ispirometry;

public final class ApiModelHelper {
    //checks whether the app holds the given permission
   public static int checkSelfPermission(MainActivity mainActivity, String permission) {
        // Context.checkSelfPermission exists only from API 23; the caller checks the version
        // first.
        return mainActivity.checkSelfPermission(permission);
   }
}
