package unnamed;

public interface HandlerCallback {
   /**
    * Called with the ScriptVm involved plus an int value and the callback string.
    */
   void onAction(ScriptVm vm, int value, String callback);
}
