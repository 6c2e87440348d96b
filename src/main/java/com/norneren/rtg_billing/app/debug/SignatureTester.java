/*
 * A standalone main program that checks one recorded purchase receipt against its signature. It
 * builds a PublicKey from a base64 string with Security.generatePublicKey, then passes the key,
 * the JSON purchase data and the base64 signature to Security.verify. It prints the boolean
 * result, so the check runs outside Android against fixed inputs.
 */
package com.norneren.rtg_billing.app.debug;

import com.norneren.rtg_billing.app.util.Security;

import java.security.PublicKey;

public class SignatureTester {
    public static void main(String[] args) {
        // The signed text must be passed byte for byte as it was signed, since any change in
        // spacing or field order alters what the signature covers.
        String signedData = "{\"orderId\":\"12999763169054705758.1352135484362182\",\"packageName\":\"com.norneren.blackdiamondslots.beta\",\"productId\":\"emerald.cs.1\",\"purchaseTime\":1433183360660,\"purchaseState\":0,\"developerPayload\":\"a86638a4-2df0-4723-acb0-61c9ab4af5ab\",\"purchaseToken\":\"ahooabhjpmkhaggngececnoh.AO-J1OyLa57BXjafEVoOHTjbz1M0QAkH7KIxbUF-BrkKXtYNwV0_gFI5Nnwkh1LGDKqEwmUQyinyYyvCJvtTyLCw_XnvRQspD5Uu0LxrO5jsjdRSFj4_Ukfp-34l7hVQNCFbTCxE3qQuQt0PK6SI_ToqgWUEUQkKoQ\"}";
        String signature = "K9skiSHrV3VvBcu3dG3AK5391TptRfL0qeAMRW17sWqXFQFfj1/QRNPC3e0c4L3boSnQ0UyNz6HE4c9Ogjb8/sljWcspvjeLLvbNtwft4+ZU2OCpu1kWmU4S9+5EhusCcox+vhX7vqLYzdFlbq6RPnKQRNLpoXsvmsEdlWNfASpmbkql0RSK8ODarA7/PU9aVTamtE9IGqRIGDiM6Aj6GYYDYHwLGS5y5gKogFZef72P5PDc3ZsFfbMCEa1F+aJVRF02G5DdtFha1BsgpvFeNqdmmLoDe6BNvbQwinVSzc+ii4q6o6Zjcr9JgcMUENYvFE3XgJoAL+DKA86ho2qiaw==";
        String base64EncodedPublicKey = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEArnGJN57YQLo3r5gePSz6A01aKwta4srGo22FINAE/baw1f/PhH8h8UKzNTOW1r3Kmb+/e1p2qHgx+iZifbScxwy62yZ0wqzKk2flx4sWJlPIFfbH1i3iBmLv1r2DSedoWo1++EEc7zoqm1qotimNlEA1/zwfW0Qq41EhwhT2h49iaRAQz6orF8oS3kVTVR7mUwdNRimTBK+uiI5HjIm/OYQP/DX/0bxzU7jlKwz+yfYaI7eUDQjU76QVR0nqrLOxfNI4EuScDCvbLGi3btC6PDXCUzjESNNoS+/PljCJWwqos+qrO5mfNcSaDSR7b5FaqdckoOWuptpsdx9CHEFOSwIDAQAB";
        PublicKey key = Security.generatePublicKey(base64EncodedPublicKey);
        boolean result = Security.verify(key, signedData, signature);
        System.out.println("result: " + result);
    }


}
