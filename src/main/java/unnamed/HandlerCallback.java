package unnamed;

public interface HandlerCallback {
   /**
    * Called with the ScriptVm involved, the calling script and the host function's name.
    */
   void onAction(ScriptVm vm, int thread, String name);
}
