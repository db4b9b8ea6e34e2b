// Stand-in for Amazon DTB's bid response (the real SDK is not in this build).
package com.amazon.device.ads;

public class DTBAdResponse {
}
