package co.mellevel.lib.vip.receiver;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps, per scene, whether its DU ad may still be shown; a click on the ad sets it false.
 */
public class DuappsAdReceiver {
    private static final Map<String, Boolean> sceneStates = new HashMap<>();

    public static void setSceneState(String scene, boolean state) {
        // Last write wins for a scene.
        sceneStates.put(scene, state);
    }
}
