// Stand-in for the GuideView showcase library (smartdevelop.ir.eram.showcaseviewlib), which no
// registry serves: how a guide is dismissed. Only a touch outside the guide exists here.
package smartdevelop.ir.eram.showcaseviewlib.config;

public enum DismissType {
    outside
}
