/*
 * Produces a script that mirrors the native reduce-motion flag into a data-reduce-motion attribute
 * on the root element. The flag itself is decided from the three system animation scales.
 */
package app.minovik.android;

final class MotionPreference {
    private MotionPreference() {}

    static String script(boolean reduceMotion) {
        // The flag lives on window, so apply reads the latest injected value. If the root element
        // does not exist yet, an observer retries on each child change and disconnects once
        // applied. The event fires only when the attribute value actually changes.
        return "(function(){if(window.top!==window||location.origin!=='" + TrustedOrigin.ORIGIN + "'||"
                + "!['/','/index.html','/share.html'].includes(location.pathname))return;"
                + "window.__minovikNativeReduceMotion=" + reduceMotion + ";"
                + "function apply(){var root=document.documentElement;if(!root)return false;"
                + "var reduced=window.__minovikNativeReduceMotion===true,value=String(reduced);"
                + "if(root.getAttribute('data-reduce-motion')!==value){root.setAttribute('data-reduce-motion',value);"
                + "window.dispatchEvent(new CustomEvent('minovik:native-motion',{detail:{reduceMotion:reduced}}));}return true;}"
                + "if(!apply()){var observer=new MutationObserver(function(){if(apply())observer.disconnect();});"
                + "observer.observe(document,{childList:true});}})();";
    }

    static boolean reduce(float animatorDurationScale,
                          float transitionAnimationScale, float windowAnimationScale) {
        // Example: scales 1, 0, 1 give true, while 0.5 for all three gives false, since only zero
        // or below counts as disabled.
        return animatorDurationScale <= 0f || transitionAnimationScale <= 0f
                || windowAnimationScale <= 0f;
    }
}
