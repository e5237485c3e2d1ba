package authn.workload.credentials;

import com.google.auth.Credentials;
import com.google.auth.oauth2.IdToken;

import java.io.IOException;
import java.util.Objects;
import java.util.Optional;

/** Credentials that identify a workload, wrapping the credentials they come from, if any. */
public abstract class WorkloadCredentials {
  private final Credentials credentials;

  /**
   * The credentials may be null, as for unauthenticated workloads; equals and hashCode accept
   * null.
   */
  protected WorkloadCredentials(Credentials credentials) {
    this.credentials = credentials;
  }

  /**
   * Supplies an ID token that identifies the workload.
   *
   * @return the ID token, or empty if the workload is not authenticated
   * @throws IOException if the token cannot be retrieved
   */
  public abstract Optional<IdToken> getIdToken() throws IOException;

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    // Comparing exact classes keeps different subclasses unequal even when they wrap the same
    // credentials.
    if (o == null || getClass() != o.getClass()) return false;
    return Objects.equals(credentials, ((WorkloadCredentials) o).credentials);
  }

  @Override
  public int hashCode() {
    // The class is hashed with the credentials, matching equals.
    return Objects.hash(getClass(), credentials);
  }
}
