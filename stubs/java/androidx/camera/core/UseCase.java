/*
 * Stand-in for CameraX's UseCase: something bound to a lens, told when it is bound and unbound.
 */
package androidx.camera.core;

public abstract class UseCase {
  SceneCamera camera;

  void onBind(SceneCamera camera) {
    this.camera = camera;
  }

  void onUnbind() {
    camera = null;
  }
}
