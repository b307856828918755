package com.Selsalio.lagubersinarmahesalenar;

 /**
  * Displays the track info dialog without fetched track details.
  */
 final class Audio517634$18 implements Runnable
 {
     
     final Audio517634 this$0;
     final AudioItem val$audioItem;
     
     Audio517634$18(Audio517634 audio517634, AudioItem audioitem)
     {
         this$0 = audio517634;
         val$audioItem = audioitem;
     }
     
     @Override
     public final void run()
     {
         // Same result as a null TrackInfo, except that access$5500 runs before the fields are
         // filled in, not after showingTrackInfo is set.
         this$0.removeDialog(3);
         Audio517634.access$5300(this$0);
         Audio517634.access$5500(this$0);
         this$0.infoName = val$audioItem.title;
         this$0.infoArtist = "";
         this$0.infoTitle = "";
         this$0.infoAlbum = "";
         this$0.infoNotes = "";
         this$0.infoDescription = val$audioItem.description;
         
         Audio517634.access$5100(this$0);
         this$0.showingTrackInfo = true;
         this$0.showDialog(2);
     }
 }
