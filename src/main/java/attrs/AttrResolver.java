package attrs;

import android.content.Context;
import android.util.TypedValue;

/** Looks theme attributes up in a context's theme. */
public final class AttrResolver {
  private AttrResolver() {
  }

  /** The attribute's value, or null when the theme does not set it. */
  public static TypedValue resolve(Context context, int attr) {
    TypedValue value = new TypedValue();
    return context.getTheme().resolveAttribute(attr, value, true) ? value : null;
  }

  public static TypedValue resolveOrThrow(int attr, Context context, String errorMessageComponent) {
    TypedValue value = resolve(context, attr);
    if (value == null) {
      throw new IllegalArgumentException(String.format(
          "%1$s requires a value for the %2$s attribute to be set in your app theme.",
          errorMessageComponent, context.getResources().getResourceName(attr)));
    }
    return value;
  }
}
