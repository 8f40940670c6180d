/*
 * Checks the util helpers against fixed cases: three spellings of one name must give the same four
 * case styles, package names must follow the npm pattern and length cap, and deepMerge must merge
 * nested maps without touching its input.
 */
package in.quickstart.cli.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class UtilRulesTest {
    @Test
    void caseUtilSplitsWordsAtSpacesPunctuationAndCaseChanges() {
        for (String input : List.of("My Shop", "my_shop", "myShop")) {
            assertEquals("my-shop", CaseUtil.kebabCase(input), input);
            assertEquals("myShop", CaseUtil.camelCase(input), input);
            assertEquals("MyShop", CaseUtil.pascalCase(input), input);
            assertEquals("My Shop", CaseUtil.startCase(input), input);
        }
    }

    @Test
    void validationFollowsNpmNamesAndPromptRules() {
        assertTrue(Validation.validPackageName("@acme/my-shop.api_2"));
        // Each breaks one rule: capitals, a leading dot, a space, a slash without a scope, a scope
        // without a name, and 215 characters, one over the cap.
        for (String bad : List.of("My-Shop", ".hidden", "my shop", "a/b", "@acme", "x".repeat(215))) {
            assertFalse(Validation.validPackageName(bad), bad);
        }
        assertTrue(Validation.validScopedName("@acme/shop"));
        assertFalse(Validation.validScopedName("shop"));
        assertTrue(Validation.looksLikeEmail("jane@example.com"));
        assertFalse(Validation.looksLikeEmail("jane@example"));
        assertFalse(Validation.nonempty(" "));
    }

    @Test
    void deepMergeMergesNestedMapsAndReplacesOtherValues() {
        // Map.of builds unmodifiable maps, so any write into base would throw; the last assertion
        // also checks the nested original still holds "old".
        Map<String, Object> base = Map.of("name", "a", "scripts", Map.of("test", "t", "start", "old"));
        Map<String, Object> merged = MapUtil.deepMerge(base, Map.of("scripts", Map.of("start", "new")));
        // Map equality compares entries only, so the LinkedHashMap result can equal a Map.of
        // literal.
        assertEquals(Map.of("name", "a", "scripts", Map.of("test", "t", "start", "new")), merged);
        assertEquals("old", ((Map<?, ?>) base.get("scripts")).get("start"));
    }
}
