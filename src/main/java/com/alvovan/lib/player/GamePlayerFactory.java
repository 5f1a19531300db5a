package com.alvovan.lib.player;

import com.alvovan.lib.activities.PlayGameActivity;
import com.alvovan.lib.player.challenge.ChallengeGamePlayer;
import com.alvovan.lib.repository.model.Game;

public class GamePlayerFactory {
	
    public static GamePlayer buildGamePlayer(Game game,
    		PlayGameActivity context)
    {
    	GamePlayer result = null;
    	// Quiz mode on the album selects the challenge player; a game with no album always gets
    	// the plain player.
    	boolean isChallengeModeActivated = (game.getAlbum() != null) &&  game.getAlbum().isQuizModeEnabled();

    	if (isChallengeModeActivated) {
    		result = new ChallengeGamePlayer(game, context);    		
    	} else {
    		result = new GamePlayer(game, context);    		
    	}
        return result;
    }
}
