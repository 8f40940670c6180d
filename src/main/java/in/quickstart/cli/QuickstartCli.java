/*
 * Entry point of the quick command. Picocli parses the arguments and dispatches to the new or
 * update subcommand, and the process exits with whatever code that command returns.
 */
package in.quickstart.cli;

import in.quickstart.cli.command.NewCommand;
import in.quickstart.cli.command.UpdateCommand;

import picocli.CommandLine;

@CommandLine.Command(
  name = "quick",
  mixinStandardHelpOptions = true,
  version = "quick 0.0.1",
  description = "Software Development Kit for Node JS",
  synopsisHeading = "%nUsage:%n  ",
  descriptionHeading = "%nDescription:%n  ",
  commandListHeading = "%nCommands:%n",
  optionListHeading = "%nOptions:%n",
  footerHeading = "%nExamples:%n",
  footer = {
    "  quick new app my-app --template sql",
    "  quick new deployment my-deployment --template sql",
    "  quick new --help",
    "  quick update"
  },
  subcommands = {
    NewCommand.class,
    UpdateCommand.class
  }
)
public class QuickstartCli implements Runnable {

  public static void main(String[] args) {
    int exitCode = new CommandLine(new QuickstartCli()).execute(args);
    System.exit(exitCode);
  }

  @Override
  public void run() {
    // Runs only when no subcommand is given, so a bare invocation prints the help page instead of
    // doing nothing.
    CommandLine.usage(this, System.out);
  }
}
