// Stand-in for BlurView's BlurAlgorithm (eightbitlab.com.blurview), written for this project from
// its callers (LoginActivity, RegisterActivity): nothing is blurred, so it declares nothing.
package eightbitlab.com.blurview;

public interface BlurAlgorithm {
}
