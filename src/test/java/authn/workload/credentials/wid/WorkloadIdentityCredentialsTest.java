/*
 * Tests WorkloadIdentityCredentials by replacing its static applicationDefault supplier, which
 * every test sets before calling tryCreate or create. They check that Compute Engine credentials
 * yield the served ID token, that equality follows the audience, that user credentials make
 * tryCreate throw while create falls back to unauthenticated, and that a null audience is
 * rejected.
 */
package authn.workload.credentials.wid;

import static org.junit.Assert.*;

import authn.workload.credentials.WorkloadCredentials;
import authn.workload.credentials.unauthenticated.UnauthenticatedCredentials;

import com.google.api.client.testing.http.MockHttpTransport;
import com.google.api.client.testing.http.MockLowLevelHttpResponse;
import com.google.auth.oauth2.ComputeEngineCredentials;
import com.google.auth.oauth2.UserCredentials;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;

public class WorkloadIdentityCredentialsTest {
  /**
   * An unsigned JWT with an empty signature, whose payload has audience "a" and an exp far in the
   * future, so the token has not expired.
   */
  private static final String JWT = part("{\"alg\":\"none\"}") + "."
      + part("{\"aud\":\"a\",\"iat\":1,\"exp\":4000000000}") + ".";

  private static String part(String json) {
    return Base64.getUrlEncoder().withoutPadding()
        .encodeToString(json.getBytes(StandardCharsets.UTF_8));
  }

  @Test
  public void suppliesIdTokenOfServiceAccount() throws IOException {
    MockHttpTransport transport = new MockHttpTransport.Builder()
        .setLowLevelHttpResponse(new MockLowLevelHttpResponse().setContent(JWT)).build();
    ComputeEngineCredentials adc =
        ComputeEngineCredentials.newBuilder().setHttpTransportFactory(() -> transport).build();
    // This static field is shared by all tests, so each test must assign its own supplier first.
    WorkloadIdentityCredentials.applicationDefault = () -> adc;

    WorkloadCredentials credentials = WorkloadIdentityCredentials.tryCreate("a");
    assertEquals(JWT, credentials.getIdToken().get().getTokenValue());
    // Two tryCreate calls with audience "a" must be equal, while audience "b" must differ.
    assertEquals(WorkloadIdentityCredentials.tryCreate("a"), credentials);
    assertNotEquals(WorkloadIdentityCredentials.tryCreate("b"), credentials);
  }

  @Test
  public void fallsBackToUnauthenticated() throws IOException {
    WorkloadIdentityCredentials.applicationDefault = () -> UserCredentials.newBuilder()
        .setClientId("id").setClientSecret("secret").setRefreshToken("token").build();

    assertThrows(IOException.class, () -> WorkloadIdentityCredentials.tryCreate("a"));
    // Unlike tryCreate, create must absorb the IOException and return unauthenticated credentials.
    WorkloadCredentials credentials = WorkloadIdentityCredentials.create("a");
    assertTrue(credentials instanceof UnauthenticatedCredentials);
    assertFalse(credentials.getIdToken().isPresent());
  }

  @Test
  public void rejectsNullAudience() {
    // The supplier throws IOException, so an expected NullPointerException proves the audience is
    // checked before the lookup.
    WorkloadIdentityCredentials.applicationDefault = () -> {
      throw new IOException("not looked up");
    };

    assertThrows(NullPointerException.class, () -> WorkloadIdentityCredentials.tryCreate(null));
    assertThrows(NullPointerException.class, () -> WorkloadIdentityCredentials.create(null));
  }
}
