/*
 * Renders template text held in strings with Pebble and adds camelCase, pascalCase and startCase
 * filters that call CaseUtil. With StringLoader the template name is the source text itself, so
 * render compiles whatever string it is given.
 */
package in.quickstart.cli.template;

import in.quickstart.cli.util.CaseUtil;

import io.pebbletemplates.pebble.PebbleEngine;
import io.pebbletemplates.pebble.extension.AbstractExtension;
import io.pebbletemplates.pebble.extension.Filter;
import io.pebbletemplates.pebble.loader.StringLoader;
import io.pebbletemplates.pebble.template.EvaluationContext;
import io.pebbletemplates.pebble.template.PebbleTemplate;

import java.io.IOException;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;

public class PebbleTemplateRenderer {
  private final PebbleEngine engine = new PebbleEngine.Builder()
    .loader(new StringLoader())
    .extension(new CaseExtension())
    .strictVariables(false)
    .newLineTrimming(false)
    .build();

  public String render(String source, Map<String, Object> context) throws IOException {
    PebbleTemplate template = engine.getTemplate(source);
    StringWriter writer = new StringWriter();
    template.evaluate(writer, context);
    return writer.toString();
  }

  private static class CaseExtension extends AbstractExtension {
    @Override
    public Map<String, Filter> getFilters() {
      return Map.of(
        "camelCase", new SimpleFilter(value -> CaseUtil.camelCase(value)),
        "pascalCase", new SimpleFilter(value -> CaseUtil.pascalCase(value)),
        "startCase", new SimpleFilter(value -> CaseUtil.startCase(value))
      );
    }
  }

  private record SimpleFilter(Converter converter) implements Filter {
    @Override
    public Object apply(Object input, Map<String, Object> args, PebbleTemplate template, EvaluationContext self, int lineNumber) {
      // Any filter arguments are ignored, and the raw input object goes straight to the case
      // converter.
      return converter.convert(input);
    }

    @Override
    public List<String> getArgumentNames() {
      return List.of();
    }
  }

  @FunctionalInterface
  private interface Converter {
    String convert(Object value);
  }
}
