// Stand-in helper for the outside library's providers (iaik.security.provider.IAIK and
// iaik.security.ecc.provider.ECCProvider): a JCA provider whose services are its own factories or
// hand on to the service of the same (or a renamed) algorithm of the JDK's providers or of
// BouncyCastle.
package iaik.security.provider;

import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public abstract class DelegatingProvider extends Provider {

  private static final String[] ATTRIBUTES = { "SupportedModes", "SupportedPaddings",
      "SupportedKeyFormats", "SupportedKeyClasses" };
  private static Provider bouncyCastle;
  private final Map<String, String> renames = new HashMap<>();
  private final Set<String> bouncyCastleFirst = new HashSet<>();
  private final Map<String, Optional<Service>> found = new ConcurrentHashMap<>();

  protected DelegatingProvider(String name, String version, String info) {
    super(name, version, info);
  }

  /** Registers a service whose engine objects the given factory makes. */
  protected void add(String type, String algorithm, Supplier<?> factory, String... aliases) {
    putService(new Service(this, type, algorithm, factory.getClass().getName(),
        Arrays.asList(aliases), null) {
      public Object newInstance(Object parameter) {
        return factory.get();
      }
    });
  }

  /** Serves the algorithm (or the first part of a transformation) under another name. */
  protected void rename(String algorithm, String target) {
    renames.put(algorithm.toUpperCase(Locale.ROOT), target);
  }

  /** Asks BouncyCastle before the JDK for the algorithm (or the first part of a transformation). */
  protected void preferBouncyCastle(String... algorithms) {
    for (String algorithm : algorithms) {
      bouncyCastleFirst.add(algorithm.toUpperCase(Locale.ROOT));
    }
  }

  /** Registers services that hand on to the JDK's or BouncyCastle's ones of these names. */
  protected void forward(String type, String... algorithms) {
    for (String algorithm : algorithms) {
      Service service = find(type, algorithm);
      if (service != null) {
        putService(service);
      }
    }
  }

  /** Whether an algorithm not registered here is handed on; all are, unless overridden. */
  protected boolean handsOn(String type, String algorithm) {
    return true;
  }

  public Service getService(String type, String algorithm) {
    Service service = super.getService(type, algorithm);
    if (service == null && type != null && algorithm != null && handsOn(type, algorithm)) {
      service = found.computeIfAbsent(type + "." + algorithm.toUpperCase(Locale.ROOT),
          k -> Optional.ofNullable(find(type, algorithm))).orElse(null);
    }
    return service;
  }

  private Service find(String type, String algorithm) {
    String name = algorithm;
    int slash = name.indexOf('/');
    String first = (slash < 0) ? name : name.substring(0, slash);
    String target = renames.get(first.toUpperCase(Locale.ROOT));
    if (target != null) {
      name = target + ((slash < 0) ? "" : name.substring(slash));
    }
    List<Provider> providers = others();
    if (bouncyCastleFirst.contains(first.toUpperCase(Locale.ROOT))) {
      Collections.reverse(providers);
    }
    for (Provider provider : providers) {
      Service service = provider.getService(type, name);
      if (service != null) {
        return new Forward(this, algorithm, service);
      }
    }
    return null;
  }

  /** The JDK's own providers (those in named modules), then BouncyCastle. */
  private static List<Provider> others() {
    List<Provider> providers = new ArrayList<>();
    for (Provider provider : Security.getProviders()) {
      if (provider.getClass().getModule().isNamed()) {
        providers.add(provider);
      }
    }
    synchronized (DelegatingProvider.class) {
      if (bouncyCastle == null) {
        bouncyCastle = new BouncyCastleProvider();
      }
      providers.add(bouncyCastle);
    }
    return providers;
  }

  private static Map<String, String> attributes(Service target) {
    Map<String, String> attributes = new HashMap<>();
    for (String name : ATTRIBUTES) {
      if (target.getAttribute(name) != null) {
        attributes.put(name, target.getAttribute(name));
      }
    }
    return attributes;
  }

  private static final class Forward extends Service {
    private final Service target;

    Forward(Provider provider, String algorithm, Service target) {
      super(provider, target.getType(), algorithm, target.getClassName(), null, attributes(target));
      this.target = target;
    }

    public Object newInstance(Object parameter) throws NoSuchAlgorithmException {
      return target.newInstance(parameter);
    }

    public boolean supportsParameter(Object parameter) {
      return target.supportsParameter(parameter);
    }
  }
}
