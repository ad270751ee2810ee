/*
 * One shared instance whose getDrawable goes through AppCompatResources, which can also inflate
 * vector drawables on older API levels.
 */
package widget;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.appcompat.content.res.AppCompatResources;

public final class ResourceManager {
  private static final ResourceManager INSTANCE = new ResourceManager();

  public static ResourceManager get() {
    return INSTANCE;
  }

  public Drawable getDrawable(Context context, int id) {
    return AppCompatResources.getDrawable(context, id);
  }
}
