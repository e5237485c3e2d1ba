import authn.workload.credentials.WorkloadCredentials;
import authn.workload.credentials.wid.WorkloadIdentityCredentials;

/** Prints the credentials that the workload gets for the audience args[0], and its ID token. */
public class Example {
  public static void main(String[] args) throws Exception {
    // Without an argument this throws; create falls back to unauthenticated credentials when the
    // lookup fails.
    WorkloadCredentials credentials = WorkloadIdentityCredentials.create(args[0]);
    System.out.println(credentials.getClass().getSimpleName());
    System.out.println(credentials.getIdToken()
        .map(token -> "ID token: " + token.getTokenValue()).orElse("No ID token"));
  }
}
