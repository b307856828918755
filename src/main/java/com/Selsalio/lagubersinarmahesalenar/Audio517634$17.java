package com.Selsalio.lagubersinarmahesalenar;

 /**
  * Receives the TrackInfo for the current track and displays the track info dialog.
  */
 final class Audio517634$17 implements TrackInfoCallback
 {
     
     final Audio517634 this$0;
     final AudioItem val$audioItem;
     
     Audio517634$17(Audio517634 audio517634, AudioItem audioitem)
     {
         this$0 = audio517634;
         val$audioItem = audioitem;
     }
     
     @Override
     public final void onTrackInfoReceived(TrackInfo trackInfo)
     {
         // Dialog 3 is removed before dialog 2 is shown, whichever way the lookup ended.
         this$0.removeDialog(3);
         Audio517634.access$5300(this$0);
         
         this$0.infoName = val$audioItem.title;
         
         if (trackInfo != null) {
             this$0.infoArtist = trackInfo.artist;
             this$0.infoTitle = trackInfo.title;
             this$0.infoAlbum = trackInfo.album;
         } else {
             // A null trackInfo gives empty strings, so these fields are never left null from this
             // path.
             this$0.infoArtist = "";
             this$0.infoTitle = "";
             this$0.infoAlbum = "";
         }
         // Notes are always cleared, with or without trackInfo.
         this$0.infoNotes = "";
         this$0.infoDescription = val$audioItem.description;
         
         Audio517634.access$5100(this$0);
         // Set before showDialog(2).
         this$0.showingTrackInfo = true;
         Audio517634.access$5500(this$0);
         this$0.showDialog(2);
     }
 }
