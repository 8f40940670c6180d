/*
 * Reinstalls the CLI globally from the latest npm package; any failure prints a message on
 * standard error and gives exit code 1.
 */
package in.quickstart.cli.command;

import in.quickstart.cli.util.CommandRunner;
import in.quickstart.cli.util.ErrorMessages;

import java.util.concurrent.Callable;

import picocli.CommandLine;

@CommandLine.Command(name = "update", description = "Update quickstart cli version", mixinStandardHelpOptions = true)
public class UpdateCommand implements Callable<Integer> {

  @Override
  public Integer call() {
    try {
      new CommandRunner().run(null, "npm", "i", "-g", "@quickstart/cli@latest");
      return 0;
    } catch (InterruptedException exception) {
      // Catching the exception cleared the interrupt flag, so it is set again to let callers
      // further up see the interrupt.
      Thread.currentThread().interrupt();
      System.err.println("Error: Operation interrupted. Please run the command again.");
      return 1;
    } catch (Exception exception) {
      System.err.println("Error: " + ErrorMessages.userFacing(exception));
      return 1;
    }
  }
}
