package mnv.io.config;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;
import org.yaml.snakeyaml.representer.Representer;

/** YAML parser for the configuration files. */
final class YamlParserFactory {

    private YamlParserFactory() {
    }

    /**
     * SafeConstructor builds only standard YAML types. Duplicate keys and keys that refer back to
     * their own mapping fail the parse, and more than 50 aliases to collections are rejected, which
     * bounds alias expansion.
     */
    static Yaml create() {
        final LoaderOptions loaderOptions = new LoaderOptions();
        loaderOptions.setAllowDuplicateKeys(false);
        loaderOptions.setMaxAliasesForCollections(50);
        loaderOptions.setAllowRecursiveKeys(false);
        final SafeConstructor constructor = new SafeConstructor(loaderOptions);
        final Representer representer = new Representer(new DumperOptions());
        return new Yaml(constructor, representer, new DumperOptions(), loaderOptions);
    }
}
