/*
 * Renders the title and length overlay for a media item described by a VideoMeta. video, youtube
 * and audio all produce the same output: the title block followed by the bottom-left length block.
 * _time formats the length in seconds into a readable string. register binds each method to a
 * dotted name through an ITemplate that casts its first argument.
 */
package com.welvavia.feedly.miro;

import com.welvavia.feedly.model.VideoMeta;

import welvavia.miro.ITemplate;
import welvavia.miro.TemplateBase;
import welvavia.miro.TemplateRegistry;

/** templates.video */
public final class templates_video extends TemplateBase{
/**
 * Shared instance used by every registered wrapper; the class declares no instance fields.
 */
public static final templates_video T = new templates_video();
    private final static String[] FRAGMENTS = {
    " ", // _time, _title
    " sec\n", // _time
    " min ", // _time
    " hrs ", // _time
    " seconds\n", // _time
    " <div class=\"videoBottomLeft\" tag=\"length\">\n", // _bottomLeft
    " ...\n", // _bottomLeft
    " </div>\n", // _bottomLeft, _title
    "\n<div class=\"videoTitle\">\n", // _title
    "\n", // _title
    };
    /**
     * Unboxing the Integer throws on null; negative values fall into the first branch.
     */
    public final String _time(Integer seconds){
        StringBuilder $b = new StringBuilder();
        int $s = seconds;
        if($s < 60){
            // Under a minute: 45 gives " 45 sec".
            $A($b, FRAGMENTS[0],    $s ,     FRAGMENTS[1]);
        }else if($s < 60*60){
            // Under an hour: 125 gives " 2 min 5 sec".
            $A($b, FRAGMENTS[0],    $s/60 ,     FRAGMENTS[2],    $s%60 ,     FRAGMENTS[1]);
        }else if($s < 60*60*24){
            // Under a day: 3725 gives " 1 hrs 2 min 5 sec".
            $A($b, FRAGMENTS[0],    $s/(60*60) ,     FRAGMENTS[3],    ($s%(60*60))/60 ,     FRAGMENTS[2],    $s%60 ,     FRAGMENTS[1]);
        }else{
            // A day or more is shown only as raw seconds, for example " 90000 seconds".
            $A($b, FRAGMENTS[0],    $s ,     FRAGMENTS[4]);
        }
        return $b.toString();
    }
    public final String _bottomLeft(VideoMeta vm){
        StringBuilder $b = new StringBuilder();
        // The length block is emitted only for a non-null item with a positive length; otherwise
        // the result is empty.
        if(vm!= null && vm.getLength() > 0){
            $A($b, FRAGMENTS[5]);
            if(vm!= null){
                $A($b,         _time(vm.getLength()));
            }else{
                $A($b,         FRAGMENTS[6]);
            }
            $A($b,         FRAGMENTS[7]);
        }
        return $b.toString();
    }
    /**
     * The title div is always opened and closed, so a null item still yields an empty title block.
     */
    public final String _title(VideoMeta vm){
        StringBuilder $b = new StringBuilder();
        $A($b, FRAGMENTS[8]);
        if(vm!= null){
            $A($b,         FRAGMENTS[0],        vm.getTitle() ,     FRAGMENTS[9]);
        }
        $A($b,         FRAGMENTS[7]);
        return $b.toString();
    }
    /**
     * Title comes before the length block; youtube and audio repeat this exact composition.
     */
    public final String video(VideoMeta vm){
        StringBuilder $b = new StringBuilder();
        $A($b,         _title(vm));
        $A($b,         _bottomLeft(vm));
        return $b.toString();
    }
    public final String youtube(VideoMeta vm){
        StringBuilder $b = new StringBuilder();
        $A($b,         _title(vm));
        $A($b,         _bottomLeft(vm));
        return $b.toString();
    }
    public final String audio(VideoMeta vm){
        StringBuilder $b = new StringBuilder();
        $A($b,         _title(vm));
        $A($b,         _bottomLeft(vm));
        return $b.toString();
    }
    /**
     * Every wrapper casts input[0], so callers must pass an Integer for _time and a VideoMeta or
     * null for the others.
     */
    public static final void register(TemplateRegistry registry){
        registry.register("templates.video._time", new ITemplate(){
            @Override
            public String process(Object...input){
                return templates_video.T._time((Integer)input[0]);
            }
        });
        registry.register("templates.video._bottomLeft", new ITemplate(){
            @Override
            public String process(Object...input){
                return templates_video.T._bottomLeft((VideoMeta)input[0]);
            }
        });
        registry.register("templates.video._title", new ITemplate(){
            @Override
            public String process(Object...input){
                return templates_video.T._title((VideoMeta)input[0]);
            }
        });
        registry.register("templates.video.video", new ITemplate(){
            @Override
            public String process(Object...input){
                return templates_video.T.video((VideoMeta)input[0]);
            }
        });
        registry.register("templates.video.youtube", new ITemplate(){
            @Override
            public String process(Object...input){
                return templates_video.T.youtube((VideoMeta)input[0]);
            }
        });
        registry.register("templates.video.audio", new ITemplate(){
            @Override
            public String process(Object...input){
                return templates_video.T.audio((VideoMeta)input[0]);
            }
        });
    }
}
