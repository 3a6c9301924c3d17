package com.brasanor.guard;

/**
 * Written by the build (pom.xml). Each server address defaults to the one the code names; a run may point
 * it elsewhere with the system property given.
 */
public final class BuildConfig {
    public static final String APPLICATION_ID = "com.brasanor.guard";
    public static final String BUILD_TYPE = "release";
    public static final String SDK_SERVER = System.getProperty("brasanor.sdkServer", "https://eservice.bank.example:10000/WSGW/WSGW.asmx/CaldaviaSvc");
    public static final String TXN_SERVER = System.getProperty("brasanor.txnServer", "https://caldavia.example:10000/WSGW/WSGW.asmx/CaldaviaSvc");
    public static final String BRANCH_LIST_URL = System.getProperty("brasanor.branchListUrl", "https://customer.bank.example/new/event/APP/brh.html");
}
