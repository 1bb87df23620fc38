// Stand-in for the build tool's API, not the real host: repository content filter.
package org.gradle.api.artifacts.repositories;
import java.util.*;
public class RepositoryContentDescriptor {
  private final List<String[]> moduleRegexes = new ArrayList<>();
  public void includeModuleByRegex(String groupRegex, String moduleRegex) { moduleRegexes.add(new String[] {groupRegex, moduleRegex}); }
}
