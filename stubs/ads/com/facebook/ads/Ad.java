// Stand-in for the Audience Network ads SDK, which this build cannot have: no ad is ever served.
package com.facebook.ads;

public interface Ad {
}
