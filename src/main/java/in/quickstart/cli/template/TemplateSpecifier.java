/*
 * Turns a template flag into the package specifier to install, and puts a company scope in front
 * of names when the context asks for one.
 */
package in.quickstart.cli.template;

import in.quickstart.cli.util.CaseUtil;
import in.quickstart.cli.util.Validation;

import java.nio.file.Path;
import java.util.Map;

public final class TemplateSpecifier {
  private TemplateSpecifier() {
  }

  public static String resolve(Map<String, Object> context, Path projectDir, String scaffoldKind, String templateFlag) {
    if (templateFlag != null && !templateFlag.isBlank()) {
      // A file: path is resolved against the project directory. For example, file:../tpl with
      // projectDir /work/app becomes file:/work/tpl.
      if (templateFlag.startsWith("file:")) {
        String filePart = templateFlag.substring("file:".length());
        return "file:" + projectDir.resolve(filePart).normalize().toAbsolutePath();
      }
      // URLs and tarball names are passed through unchanged.
      if (templateFlag.contains("://") || templateFlag.matches("^.+\\.(tgz|tar\\.gz)$")) {
        return templateFlag;
      }
      // The caller's context is not used here: a bare name is always scoped under the fixed
      // quickstart company, unless it already passes validScopedName.
      String baseName = CaseUtil.kebabCase("quickstart template " + scaffoldKind + " " + templateFlag);
      return composeScopedPackageId(
        Map.of(
          "scoped", true,
          "companyName", "quickstart"
        ),
        baseName
      );
    }
    return "quickstart-template";
  }

  public static String composeScopedPackageId(Map<String, Object> context, String rawName) {
    if (Validation.validScopedName(rawName)) {
      return rawName;
    }
    // Scoping needs scoped to be exactly Boolean true and companyName to be non-blank; otherwise
    // the raw name is kept.
    if (Boolean.TRUE.equals(context.get("scoped")) && context.get("companyName") != null && !String.valueOf(context.get("companyName")).isBlank()) {
      return "@" + CaseUtil.kebabCase(String.valueOf(context.get("companyName"))) + "/" + rawName;
    }
    return rawName;
  }
}
