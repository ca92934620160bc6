/*
 * Builds and starts the engine's root model on a separate thread, holding the Engine class lock
 * for the whole sequence. It sets up 2D animation, plus 3D animation outside applet mode, then
 * creates the root. Next it opens 3D animation unless optimization is enabled, opens 2D animation
 * and runs the root. Each of the four try blocks reports its own Throwable through Engine, so a
 * failure in one does not stop the later ones.
 */
package com.xj.anylogic;

import com.xj.anylogic.animation.Group;
import com.xj.anylogic.animation.Group3D;

class ModelCreationThread extends Thread {
    private final Engine owner;

    ModelCreationThread(Engine owner) {
        this.owner = owner;
    }

    public void run() {
        synchronized(Engine.class) {
            // If the engine was torn down before this thread got the lock, nothing is built.
            if(Engine.engine == null) {
                return;
            }

            try {
                Group animation = this.owner.root.getAnimation();
                if(animation != null) {
                    animation.callSetup();
                }

                if(!Engine.engine.appletMode) {
                    Group3D animation3D = this.owner.root.getAnimation3D();
                    if(animation3D != null) {
                        animation3D.callSetup();
                    }
                }

                // Setup shares a try block with creation, so a setup failure skips create and
                // onCreate.
                this.owner.root.create();
                this.owner.root.onCreate();
            } catch (Throwable e) {
                Engine.traceException(e);
                Engine.setError("Exception during creation: " + e.toString());
            }

            try {
                if(!this.owner.isOptimizationEnabled()) {
                    this.owner.openAnimation3D();
                }
            } catch (Throwable e) {
                Engine.traceException(e);
                Engine.setError("Exception during opening 3D animation: " + e.toString());
            }

            try {
                this.owner.openAnimation();
            } catch (Throwable e) {
                Engine.traceException(e);
                Engine.setError("Exception during opening animation: " + e.toString());
            }

            try {
                this.owner.root.run();
            } catch (Throwable e) {
                Engine.traceException(e);
                Engine.setError("Exception during startup: " + e.toString());
            }

        }
    }
}
