/*
 * Asks console questions one line at a time through a Scanner on System.in, colouring the prompts
 * with Ansi. Each method loops until it gets an acceptable answer. Blank input picks the default
 * where one exists. End of input surfaces as the Scanner's NoSuchElementException.
 */
package in.quickstart.cli.util;

import java.util.List;
import java.util.Scanner;
import java.util.function.Predicate;

public class Prompt {
    private final Scanner scanner = new Scanner(System.in);

    public String ask(String message, String defaultValue, Predicate<String> validator) {
        while (true) {
            String suffix = defaultValue == null || defaultValue.isBlank()
                    ? ""
                    : " " + Ansi.dim("[") + Ansi.yellow(defaultValue) + Ansi.dim("]");
            System.out.print(Ansi.cyan(message) + suffix + Ansi.dim(": ") + Ansi.greenInput());
            // The green input colour stays on while the user types and is reset only after the
            // line is read.
            String input = scanner.nextLine().trim();
            System.out.print(Ansi.reset());
            // Blank input takes the default, which may be null, and the validator sees that value
            // too; a null validator accepts anything.
            String value = input.isBlank() ? defaultValue : input;
            if (validator == null || validator.test(value)) {
                return value;
            }
            System.out.println(Ansi.red("Invalid value. Please try again."));
        }
    }

    public boolean confirm(String message, Boolean defaultValue) {
        // With a null default the marker is "y/N", but a blank answer then just repeats the
        // question.
        String marker = Boolean.TRUE.equals(defaultValue) ? "Y/n" : "y/N";
        while (true) {
            System.out.print(Ansi.cyan(message) + " " + Ansi.dim("[") + Ansi.yellow(marker) + Ansi.dim("]: ") + Ansi.greenInput());
            String input = scanner.nextLine().trim().toLowerCase();
            System.out.print(Ansi.reset());
            if (input.isBlank() && defaultValue != null) {
                return defaultValue;
            }
            if (input.equals("y") || input.equals("yes")) {
                return true;
            }
            if (input.equals("n") || input.equals("no")) {
                return false;
            }
        }
    }

    /**
     * Choices are listed from 1 and the default is marked with an asterisk; it is returned on
     * blank input even if it is not in the list.
     */
    public String select(String message, List<String> choices, String defaultValue) {
        System.out.println(Ansi.cyan(message) + Ansi.dim(":"));
        for (int i = 0; i < choices.size(); i++) {
            String choice = choices.get(i);
            String marker = choice.equals(defaultValue) ? " " + Ansi.green("*") : "";
            System.out.printf("  %s %s%s%n", Ansi.yellow((i + 1) + ")"), choice, marker);
        }
        while (true) {
            System.out.print(Ansi.cyan("Select option") + Ansi.dim(": ") + Ansi.greenInput());
            String input = scanner.nextLine().trim();
            System.out.print(Ansi.reset());
            if (input.isBlank() && defaultValue != null) {
                return defaultValue;
            }
            try {
                // Input "2" gives index 1, the second choice; out-of-range numbers repeat the
                // question. Non-numeric text is accepted only when it exactly equals a choice.
                int index = Integer.parseInt(input) - 1;
                if (index >= 0 && index < choices.size()) {
                    return choices.get(index);
                }
            } catch (NumberFormatException ignored) {
                if (choices.contains(input)) {
                    return input;
                }
            }
        }
    }
}
