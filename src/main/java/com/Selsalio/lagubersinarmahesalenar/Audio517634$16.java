package com.Selsalio.lagubersinarmahesalenar;

/**
  * Receives the Shoutcast info for a streaming audio item.
  */
 final class Audio517634$16 implements StreamMetadataTask.Listener {
     
     @Override
     public final void onInfoLoaded(ShoutcastInfo shoutcastInfo) {
         Audio517634.access$3300(this$0, val$audioItem, shoutcastInfo);
     }
     
     /**
       * Remembers the entry id when the result code is -3 or -1.
       */
     @Override
     public final void onLoadFailed(String playlistEntryId, int result) {
         // Results -3 and -1 both record the entry id. Any other result leaves failedEntryId
         // unchanged.
         switch (result) {
             case -3:
                 this$0.failedEntryId = playlistEntryId;
                 break;
             case -1:
                 this$0.failedEntryId = playlistEntryId;
                 break;
             default:
                 break;
         }
     }
     
     /**
      * The outer instance and the item are captured when the listener is created. Callbacks use
      * these, not whatever item is current later.
      */
     final Audio517634 this$0;
     final AudioItem val$audioItem;
     
     Audio517634$16(Audio517634 audio517634, AudioItem audioitem)
     {
         this$0 = audio517634;
         val$audioItem = audioitem;
     }
 }
