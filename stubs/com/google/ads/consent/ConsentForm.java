// Stand-in for the Google ads consent library's ConsentForm: the type only (the app declares a
// field of it and never uses it).
package com.google.ads.consent;

public class ConsentForm {
}
