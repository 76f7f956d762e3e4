/*
 * An Icon that draws nothing itself and forwards drawTarget to a wrapped icon; setTarget ignores
 * null, so a target can be replaced but never cleared.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ProxyItem extends Icon {
   private Icon target;

   public ProxyItem(Icon target, int width, int height) {
      super(null, 0, 0, width, height);
      setTarget(target);
   }

   public final void drawTarget(Graphics context, int x, int y) {
      if (target != null) {
         target.drawTarget(context, x, y);
      }
   }

   public final void setTarget(Icon target) {
      if (target != null) {
         this.target = target;
      }
   }
}
