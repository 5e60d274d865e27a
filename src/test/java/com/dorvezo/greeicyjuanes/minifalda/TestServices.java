/*
 * Starts a real AudioService and registers its onBind(null) binder for the service's component, so
 * a screen's bindService receives that binder; the service is returned so tests can drive it
 * directly.
 */
package com.dorvezo.greeicyjuanes.minifalda;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Services the screens bind, registered so that Robolectric hands their connections a binder. */
final class TestServices {
    static AudioService bindAudioService() {
        Application app = RuntimeEnvironment.getApplication();
        AudioService service = Robolectric.setupService(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        return service;
    }
}
