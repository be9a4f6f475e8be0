/*
 * Gives one shared set of resource folder paths. The first call with a context builds the instance
 * from the app's external files folder, or from its internal files folder when external storage is
 * unavailable. The no-argument getter returns that instance, or null if no call with a context
 * came first, and every typed path is built on getPathResources.
 */
package com.teltano.stimart.common.models;

import android.content.Context;

import java.io.File;

/**
 * Folders of the downloaded resources, on the app's external storage. The typed paths end with a
 * separator; none of them is created here.
 */
public class AppResourcesManager {

    private static AppResourcesManager appResourcesManager;

    private final String pathResources;

    private AppResourcesManager(Context context) {
        File base = context.getApplicationContext().getExternalFilesDir(null);
        if (base == null) {
            base = context.getApplicationContext().getFilesDir();
        }
        // For a base folder B the result is B/resources with no trailing separator, and
        // getPathImages then adds images/ to give B/resources/images/.
        pathResources = base.getAbsolutePath() + File.separator + "resources";
    }

    /**
     * Once an instance exists, later calls return it and ignore their context.
     */
    public static AppResourcesManager getAppResourcesManager(Context context) {
        if (appResourcesManager == null) {
            appResourcesManager = new AppResourcesManager(context);
        }
        return appResourcesManager;
    }

    /**
     * Returns null until the version taking a context has run once.
     */
    public static AppResourcesManager getAppResourcesManager() {
        return appResourcesManager;
    }

    public String getPathResources() {
        return pathResources;
    }

    public String getPathImages() {
        return pathResources + File.separator + "images" + File.separator;
    }

    public String getPathAudios() {
        return pathResources + File.separator + "audios" + File.separator;
    }

    public String getPathXml() {
        return pathResources + File.separator + "xml" + File.separator;
    }

    /**
     * Nested under the audios folder, so the path ends in audios/questions/.
     */
    public String getPathQuestionsAudios() {
        return getPathAudios() + "questions" + File.separator;
    }
}
