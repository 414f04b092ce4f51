package com.vmware.vsphere.client.logbundle;

/**
 * The purpose of this specification is to distinguish bundles published by an
 * SCA service. Such bundles are downloaded over SSO-over-REST.
 */
public class ScaPublishedLogBundleDownloadSpec extends LogBundleDownloadSpec {
}
