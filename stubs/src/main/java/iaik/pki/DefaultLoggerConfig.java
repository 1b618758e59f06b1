// Stand-in for an outside library class (iaik.pki.DefaultLoggerConfig): the default logging set-up
// handed to Configurator.initCommon; the PKI module writes no log of its own.
package iaik.pki;

public class DefaultLoggerConfig {
}
