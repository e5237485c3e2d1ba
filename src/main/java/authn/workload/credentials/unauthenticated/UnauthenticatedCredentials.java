package authn.workload.credentials.unauthenticated;

import authn.workload.credentials.WorkloadCredentials;

import com.google.auth.oauth2.IdToken;

import java.util.Optional;

/** Credentials of a workload that is not authenticated: it has no ID token. */
public class UnauthenticatedCredentials extends WorkloadCredentials {
  /**
   * Private, so instances come only from create; with null credentials, all instances compare
   * equal.
   */
  private UnauthenticatedCredentials() {
    super(null);
  }

  public static WorkloadCredentials create() {
    return new UnauthenticatedCredentials();
  }

  @Override
  public Optional<IdToken> getIdToken() {
    return Optional.empty();
  }
}
