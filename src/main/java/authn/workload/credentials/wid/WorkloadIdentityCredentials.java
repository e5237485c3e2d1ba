package authn.workload.credentials.wid;

import authn.workload.credentials.WorkloadCredentials;
import authn.workload.credentials.unauthenticated.UnauthenticatedCredentials;

import com.google.auth.ServiceAccountSigner;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.auth.oauth2.IdToken;
import com.google.auth.oauth2.IdTokenCredentials;
import com.google.auth.oauth2.IdTokenProvider;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.util.Objects;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Identifies and supplies workload identity credentials. The credentials have to be {@link
 * ServiceAccountSigner} and {@link IdTokenProvider}. We extract them from Application Default
 * Credentials.
 */
public class WorkloadIdentityCredentials extends WorkloadCredentials {
  private static final Logger LOG = LoggerFactory.getLogger(WorkloadIdentityCredentials.class);

  /**
   * This is a mutable static so that tests can swap in a fake supplier for Application Default
   * Credentials. Replacing it affects every later tryCreate call in the process.
   */
  @VisibleForTesting
  static GoogleCredentialsSupplier applicationDefault = GoogleCredentials::getApplicationDefault;

  private final IdTokenCredentials credentials;

  private WorkloadIdentityCredentials(IdTokenCredentials credentials) {
    super(credentials);
    this.credentials = credentials;
  }

  /**
   * Look up workload identity credentials using the application default.
   *
   * @param audience expected audience of the credentials when it's produced an an Id Token
   * @return workload identity credentials
   * @throws IOException if workload identity credentials cannot be identified
   */
  public static WorkloadCredentials tryCreate(String audience) throws IOException {
    // The audience is checked before Application Default Credentials are looked up, so a null
    // audience fails fast with NullPointerException rather than IOException.
    Objects.requireNonNull(audience, "'audience' cannot be null");
    final GoogleCredentials credentials = applicationDefault.get();
    // Application Default Credentials count only if they can both sign as a service account and
    // mint ID tokens. User credentials or any other type fall through to the IOException below,
    // even when they are otherwise valid.
    if (credentials instanceof ServiceAccountSigner && credentials instanceof IdTokenProvider) {
      return new WorkloadIdentityCredentials(
          IdTokenCredentials.newBuilder()
              .setIdTokenProvider((IdTokenProvider) credentials)
              .setTargetAudience(audience)
              .build());
    }
    throw new IOException(
        "No valid workload identity credentials identified. "
            + "They are available while running in Google Cloud. "
            + "Alternative credentials supported are the impersonated and service account credentials.");
  }

  /**
   * Look up workload identity credentials using the application default. If not available, the
   * workload will not be authenticated.
   *
   * @param audience expected audience of the credentials when it's produced an an Id Token
   * @return workload identity credentials
   */
  public static WorkloadCredentials create(String audience) {
    try {
      return tryCreate(audience);
    } catch (IOException e) {
      // The cause is logged only at debug level, while the warning stays short. Only IOException
      // is caught, so a null audience still propagates out of create.
      LOG.debug("No workload identity available.", e);
      LOG.warn("No workload identity available. Workload will be unauthenticated.");
      // On failure, create falls back to unauthenticated credentials instead of throwing, so
      // callers never get null.
      return UnauthenticatedCredentials.create();
    }
  }

  @Override
  public Optional<IdToken> getIdToken() throws IOException {
    // refresh if expired
    credentials.refreshIfExpired();
    // retrieve the token from the library
    return Optional.ofNullable(credentials.getIdToken());
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    if (!super.equals(o)) return false;
    WorkloadIdentityCredentials that = (WorkloadIdentityCredentials) o;
    // Equality depends on the wrapped IdTokenCredentials, which includes the target audience.
    return credentials.equals(that.credentials);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), credentials);
  }

  /** We use this to retrieve credentials in this class into a static field. */
  @FunctionalInterface
  public interface GoogleCredentialsSupplier {
    GoogleCredentials get() throws IOException;
  }
}
