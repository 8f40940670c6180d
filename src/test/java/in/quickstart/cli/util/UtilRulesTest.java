package in.quickstart.cli.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The rules that names, answers and package.json merging rest on.
 */
class UtilRulesTest {
    @Test
    void caseUtilSplitsWordsAtSpacesPunctuationAndCaseChanges() {
        for (String input : List.of("My Shop", "my_shop", "myShop", "  my--shop!")) {
            assertEquals("my-shop", CaseUtil.kebabCase(input), input);
            assertEquals("myShop", CaseUtil.camelCase(input), input);
            assertEquals("MyShop", CaseUtil.pascalCase(input), input);
            assertEquals("My Shop", CaseUtil.startCase(input), input);
        }
        assertEquals("", CaseUtil.pascalCase(null));
    }

    @Test
    void validationFollowsNpmNamesAndPromptRules() {
        assertTrue(Validation.validPackageName("my-shop.api_2"));
        assertTrue(Validation.validPackageName("@acme/shop"));
        for (String bad : List.of("My-Shop", ".hidden", "_private", "my shop", "a/b", "@acme", "@/shop", "x".repeat(215))) {
            assertFalse(Validation.validPackageName(bad), bad);
        }
        assertFalse(Validation.validPackageName(null));
        assertTrue(Validation.validScopedName("@acme/shop"));
        assertFalse(Validation.validScopedName("shop"));
        assertTrue(Validation.looksLikeEmail("jane@example.com"));
        assertFalse(Validation.looksLikeEmail("jane@example"));
        assertFalse(Validation.nonempty(" "));
    }

    @Test
    void deepMergeMergesNestedMapsAndReplacesOtherValues() {
        Map<String, Object> base = Map.of("name", "a", "scripts", Map.of("test", "t", "start", "old"), "keywords", List.of("x"));
        Map<String, Object> patch = Map.of("scripts", Map.of("start", "new"), "keywords", List.of("y"));
        Map<String, Object> merged = MapUtil.deepMerge(base, patch);
        assertEquals(Map.of("name", "a", "scripts", Map.of("test", "t", "start", "new"), "keywords", List.of("y")), merged);
        assertEquals("old", ((Map<?, ?>) base.get("scripts")).get("start"));
    }
}
