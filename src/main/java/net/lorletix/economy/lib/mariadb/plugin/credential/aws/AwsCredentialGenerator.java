/*
 * Builds an RDS IAM authentication token once, in the constructor, and hands it out paired with
 * the user name as a Credential. Static credentials are used when both the accessKeyId and
 * secretKey options are present; otherwise the AWS default credentials chain is used. The region
 * comes from the region option or, failing that, from the default region provider chain. The token
 * is generated for the given user, host and port, so every getToken call on one instance returns
 * the same token.
 */
package net.lorletix.economy.lib.mariadb.plugin.credential.aws;

import java.util.Properties;

import net.lorletix.economy.lib.mariadb.HostAddress;
import net.lorletix.economy.lib.mariadb.plugin.Credential;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.AwsCredentialsProvider;
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.regions.providers.DefaultAwsRegionProviderChain;
import software.amazon.awssdk.services.rds.RdsUtilities;

public class AwsCredentialGenerator {
  private final String authenticationToken;
  private final String userName;

  public AwsCredentialGenerator(
      Properties nonMappedOptions, String userName, HostAddress hostAddress) {
    this.userName = userName;
    Region region = null;
    String accessKeyId = nonMappedOptions.getProperty("accessKeyId");
    String secretAccessKey = nonMappedOptions.getProperty("secretKey");
    String regionProperty = nonMappedOptions.getProperty("region");
    AwsCredentialsProvider credentialProvider;
    // Both options must be set to use the static pair; if only one is present, it is ignored and
    // the default chain is used.
    if (accessKeyId != null && secretAccessKey != null) {
      credentialProvider =
          StaticCredentialsProvider.create(
              AwsBasicCredentials.create(accessKeyId, secretAccessKey));
    } else {
      credentialProvider = DefaultCredentialsProvider.builder().build();
    }
    // A region string that Region.of does not recognise is not rejected here; it goes on to the
    // RDS utilities as given.
    if (regionProperty != null) {
      region = Region.of(regionProperty);
    } else {
      DefaultAwsRegionProviderChain regionProviderChain =
          new DefaultAwsRegionProviderChain();
      region = regionProviderChain.getRegion();
    }
    RdsUtilities utilities =
        RdsUtilities.builder().credentialsProvider(credentialProvider).region(region).build();
    // The same credentials provider is set on both the utilities and the request, so the token is
    // signed with the credentials chosen above.
    this.authenticationToken =
        utilities.generateAuthenticationToken(
            builder ->
                builder
                    .username(userName)
                    .hostname(hostAddress.host)
                    .port(hostAddress.port)
                    .credentialsProvider(credentialProvider));
  }

  /**
   * Each call returns a new Credential, but the token inside is always the one captured at
   * construction; nothing regenerates it here.
   */
  public Credential getToken() {
    return new Credential(this.userName, this.authenticationToken);
  }
}
