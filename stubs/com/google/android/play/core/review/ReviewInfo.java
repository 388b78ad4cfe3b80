// Stand-in for Play in-app review (a store service): called members only.
package com.google.android.play.core.review;

public class ReviewInfo {
}
