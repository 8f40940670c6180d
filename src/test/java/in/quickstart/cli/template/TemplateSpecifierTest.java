/*
 * Pins how a template flag becomes an install spec and when a package id gets a company scope,
 * using empty or small profile maps and a fixed project path.
 */
package in.quickstart.cli.template;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TemplateSpecifierTest {
    @Test
    void resolveTurnsTheTemplateFlagIntoAnInstallSpec() {
        Path project = Path.of("/work/my-app");
        assertEquals("@quickstart/quickstart-template-deployment-sql", TemplateSpecifier.resolve(Map.of(), project, "deployment", "sql"));
        // The relative file path is expected to be resolved against the project folder:
        // /work/my-app plus ../templates/sql gives /work/templates/sql.
        assertEquals("file:/work/templates/sql", TemplateSpecifier.resolve(Map.of(), project, "app", "file:../templates/sql"));
        assertEquals("https://example.com/t.tgz", TemplateSpecifier.resolve(Map.of(), project, "app", "https://example.com/t.tgz"));
        assertEquals("sql-1.0.0.tar.gz", TemplateSpecifier.resolve(Map.of(), project, "app", "sql-1.0.0.tar.gz"));
        // A blank template is expected to fall back to the plain template package name.
        assertEquals("quickstart-template", TemplateSpecifier.resolve(Map.of(), project, "app", " "));
    }

    @Test
    void composeScopedPackageIdScopesOnlyWhenAsked() {
        assertEquals("@other/shop", TemplateSpecifier.composeScopedPackageId(Map.of("scoped", true, "companyName", "Acme"), "@other/shop"));
        assertEquals("shop", TemplateSpecifier.composeScopedPackageId(Map.of("scoped", false, "companyName", "Acme"), "shop"));
        // A blank company name is expected to leave the id unscoped even when scoped is true.
        assertEquals("shop", TemplateSpecifier.composeScopedPackageId(Map.of("scoped", true, "companyName", " "), "shop"));
    }
}
