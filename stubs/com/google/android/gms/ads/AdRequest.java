// Stand-in for the ads SDK's ad request: no ad service is reached here, so a request holds nothing.
package com.google.android.gms.ads;

public class AdRequest {
	
	public static class Builder {
		
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
