/*
 * A camera that drops depth. Points behind nearPlane are rejected and leave the screen point
 * untouched. Other points have x and y scaled through TrigMath.mulDiv against anchorX, anchorY and
 * scale, then shifted to the anchor's centre. setScale stores its argument converted by
 * TrigMath.toFixed8.
 */
package unnamed;

public final class ScaledMapper extends Camera {
  public int scale = TrigMath.toFixed8(TrigMath.toFixed(100));

  public final boolean projectToScreen(Vector3 point, Point2 screen) {
    boolean visible = true;
    if (point.z < this.nearPlane) {
      visible = false;
    } else {
      screen.x = TrigMath.mulDiv(point.x, this.anchorX, this.scale) + this.anchor.centerX;
      screen.y = TrigMath.mulDiv(point.y, this.anchorY, this.scale) + this.anchor.centerY;
    }
    return visible;
  }

  public final boolean projectToScreenPoint(Vector3 point, Vector3 screen) {
    if (point.z < this.nearPlane) {
      return false;
    }
    screen.x = TrigMath.mulDiv(point.x, this.anchorX, this.scale) + this.anchor.centerX;
    screen.y = TrigMath.mulDiv(point.y, this.anchorY, this.scale) + this.anchor.centerY;
    return true;
  }

  public final void setScale(int scale) {
    this.scale = TrigMath.toFixed8(scale);
  }

  /**
   * Character.MIN_VALUE is zero, so this always returns the char value 1.
   */
  public final char getOrthoFlag() {
    return Character.MIN_VALUE + 1;
  }
}
