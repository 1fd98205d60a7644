/*
 * Deserializes objects while resolving their classes through a supplied class loader, and falls
 * back to the default ObjectInputStream lookup when that loader can't find a class.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

final class ClassLoaderObjectInputStream extends ObjectInputStream {
  final ClassLoader loader;

  ClassLoaderObjectInputStream(InputStream in, ClassLoader loader) throws IOException {
    super(in);
    this.loader = loader;
  }

  @Override public Class<?> resolveClass(ObjectStreamClass desc)
      throws IOException, ClassNotFoundException {
    Class<?> result;
    try {
      // The false argument loads the class without running its static initializers.
      result = Class.forName(desc.getName(), false, loader);
    } catch (ClassNotFoundException e) {
      return super.resolveClass(desc);
    }
    return result != null ? result : super.resolveClass(desc);
  }
}
