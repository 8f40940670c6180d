package in.quickstart.cli.template;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TemplateSpecifierTest {
    private static final Path PROJECT = Path.of("/work/my-app");

    @Test
    void resolveTurnsTheTemplateFlagIntoAnInstallSpec() {
        assertEquals("@quickstart/quickstart-template-app-sql", TemplateSpecifier.resolve(Map.of(), PROJECT, "app", "sql"));
        assertEquals("@quickstart/quickstart-template-deployment-sql", TemplateSpecifier.resolve(Map.of(), PROJECT, "deployment", "sql"));
        assertEquals("file:/work/templates/sql", TemplateSpecifier.resolve(Map.of(), PROJECT, "app", "file:../templates/sql"));
        assertEquals("file:/opt/sql", TemplateSpecifier.resolve(Map.of(), PROJECT, "app", "file:/opt/sql"));
        assertEquals("https://example.com/t.tgz", TemplateSpecifier.resolve(Map.of(), PROJECT, "app", "https://example.com/t.tgz"));
        assertEquals("sql-1.0.0.tar.gz", TemplateSpecifier.resolve(Map.of(), PROJECT, "app", "sql-1.0.0.tar.gz"));
        assertEquals("quickstart-template", TemplateSpecifier.resolve(Map.of(), PROJECT, "app", " "));
    }

    @Test
    void composeScopedPackageIdScopesOnlyWhenAsked() {
        Map<String, Object> scoped = Map.of("scoped", true, "companyName", "Acme Corp");
        assertEquals("@acme-corp/shop", TemplateSpecifier.composeScopedPackageId(scoped, "shop"));
        assertEquals("@other/shop", TemplateSpecifier.composeScopedPackageId(scoped, "@other/shop"));
        assertEquals("shop", TemplateSpecifier.composeScopedPackageId(Map.of("scoped", false, "companyName", "Acme"), "shop"));
        assertEquals("shop", TemplateSpecifier.composeScopedPackageId(Map.of("scoped", true, "companyName", " "), "shop"));
    }
}
