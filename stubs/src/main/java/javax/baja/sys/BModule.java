/*
 * Stand-in for the host framework: a module, the file space of folder NAME in the modules folder.
 */
package javax.baja.sys;

import java.nio.file.Path;

import javax.baja.file.BFileSpace;

public final class BModule
  extends BFileSpace
{
  public static void setModulesFolder(Path folder)
  {
    modulesFolder = folder;
  }

  public static BModule make(String name)
  {
    return new BModule(modulesFolder.resolve(name));
  }

  public static boolean isModuleFileSpace(BFileSpace space)
  {
    return space instanceof BModule;
  }

  private BModule(Path rootFolder)
  {
    this.rootFolder = rootFolder;
  }

  public Path getRootFolder()
  {
    return rootFolder;
  }

  private static Path modulesFolder;
  private final Path rootFolder;
}
