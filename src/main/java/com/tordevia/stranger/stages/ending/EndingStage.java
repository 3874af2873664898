/*
 * Runs an ending scene built around a time machine placed at an anchor point that
 * createTimeMachine stores, and every later position is derived from that anchor. One path starts
 * from an idle timer in act: after 30 seconds with nothing happening, a bracer alert walks the kid
 * to the machine and spawns the falling Lupin machine, whose animation events drive the kid, the
 * machine and the sounds until changeStage leaves for mStageDestiny. Another path starts in onShow
 * when there is no source stage: if the three parts are sent or carried, the kid walks over and
 * talks, then checkItemsAndSend sends each part in turn and finally jumps to the vault stage.
 * mPointerState is hidden during scripted sequences and re-enabled at their end. tmBottomActor is
 * moved between the background group and the machine group around these animations.
 */
package com.tordevia.stranger.stages.ending;

import aurelienribon.tweenengine.Timeline;
import aurelienribon.tweenengine.Tween;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.scenes.scene2d.Actor;
import com.badlogic.gdx.scenes.scene2d.Group;
import com.badlogic.gdx.scenes.scene2d.actions.Actions;
import com.badlogic.gdx.utils.Align;
import com.tordevia.stranger.camera.CameraTweenAccessor;
import com.tordevia.stranger.enums.PointerState;
import com.tordevia.stranger.model.Backpack;
import com.tordevia.stranger.ui.SpineActor;
import com.tordevia.stranger.ui.ending.LupinMachineActor;
import com.tordevia.stranger.stages.GameStage;
import com.tordevia.stranger.stages.HUDStage;
import com.tordevia.stranger.util.AchievementManager;
import com.tordevia.stranger.util.AssetsHandler;
import com.tordevia.stranger.util.AudioPlayer;
import com.tordevia.stranger.util.Callback;
import com.tordevia.stranger.util.GameProgress;
import com.tordevia.stranger.util.StageManager;

public class EndingStage extends GameStage
{
	/**
	 * Action strings compared in onShow; "jump" is also the action lupinShoot passes to
	 * changeStage.
	 */
	protected static final String KELVIN_WALK = "walk";
	protected static final String KELVIN_JUMP = "jump";
	
	/**
	 * Actor names: the machine parts, the falling machine and the group get these, and MACHINE_KEY
	 * is compared against the use target in stageEventUse.
	 */
	protected static final String TMBACK_KEY = "tmback";
	protected static final String TMTOP_KEY = "tmtop";
	protected static final String LUPIN_KEY = "lupin";
	protected static final String MACHINE_KEY = "machine";
	protected static final String TMGROUP_KEY = "tmgroup";
	
	/**
	 * Only the bottom part is moved between groups; top and particles stay in the machine group.
	 */
	protected SpineActor tmBottomActor;
	protected SpineActor tmTopActor;
	protected SpineActor tmParticlesActor;
	/**
	 * Null until showLupinFalling creates it, which is why changeStage checks it.
	 */
	protected LupinMachineActor mLupinMachine;
	/**
	 * Seconds counted by act while the timer is on; only changeStage resets it.
	 */
	protected float mTime;
	
	/**
	 * mTimerTrigger latches once the bracer alert fires, so the alert fires at most once until
	 * changeStage clears it.
	 */
	protected boolean mTimerOn;
	protected boolean mTimerTrigger;
	
	/**
	 * Stage name that changeStage hands to StageManager.
	 */
	public String mStageDestiny;
	public boolean mMachineFlip;
	/**
	 * Anchor stored by createTimeMachine; the walk, jump and camera targets are offsets from it,
	 * so createTimeMachine must run before them.
	 */
	private float mMachineX;
	private float mMachineY;
	
	public EndingStage(String bg, String path, String colmap)
	{
		super(bg, path, colmap);
		onHideCancelWalk = false;
	}

	/**
	 * Dispatches an item use by target and source name; any other pair falls through to the
	 * generic reply.
	 */
	public void stageEventUse(Actor source, Actor target)
	{
		if ("kid".equals(target.getName()) && "text".equals(source.getName()))
			startTalking("desc.text");
		else if (MACHINE_KEY.equals(target.getName()) && "wheel".equals(source.getName()))
		{
			useWheelOnMachine();
		}
		else if (MACHINE_KEY.equals(target.getName()) && "magnet".equals(source.getName()))
		{
			useMagnetOnMachine();
		}
		else if (MACHINE_KEY.equals(target.getName()) && "horn".equals(source.getName()))
		{
			useHornOnMachine();
		}
		else
			useGeneric();
	}

	@Override
	public void combineElements(Actor source, Actor target)
	{
		// Only diamond with drafter is valid: both are replaced by the combined item and the event
		// is saved. Dropping an item on itself says nothing, and any other pair gets the generic
		// line.
		if (isValidCombination(source, target, "diamond", "drafter"))
		{
			Backpack backpack = Backpack.getInstance();
			backpack.remove("diamond", "drafter");
			backpack.add("drafter-diamond");					
			GameProgress.saveEvent("combine_diamond_drafter");
		}
		else if (!source.equals(target))
			startTalking("use.generic.2");		
	}

	@Override
	public void act(float delta)
	{
		// After 30 s the alert waits for idleness: if a line is showing at 31 s, the check repeats
		// every frame until the player is idle, because the latch stays false.
		super.act(delta);
		if (mTimerOn)
		{
			mTime += delta;
			if (mTime > 30 && !mTimerTrigger)
			{
				if (isDoingNothing())
				{
					mTimerTrigger = true;
					showBracerAlert();
				}
			}
		}
	}
		
	/**
	 * Same as the full overload, with a white tint.
	 */
	public void createTimeMachine(float scale, float machineX, float machineY, boolean machineFlip, final String destiny)
	{		
		createTimeMachine(scale, machineX, machineY, machineFlip, Color.WHITE, destiny);
	}
	
	public void createTimeMachine(float scale, float machineX, float machineY, boolean machineFlip, Color color, final String destiny)
	{		
		mMachineX = machineX;
		mMachineY = machineY;
		mMachineFlip = machineFlip;
		mStageDestiny = destiny;
		Group tmGroup = new Group();
		tmGroup.setName(TMGROUP_KEY);
		
		// SPINE ACTORS
		TextureAtlas tmAtlas = AssetsHandler.getTextureAtlas("gfx/hidef/ending/time-machine.atlas");
		tmBottomActor = new SpineActor("spine/ending/timemachine-bottom.skel", "static-closed", scale, true, new TextureAtlas[] {tmAtlas});
		tmTopActor = new SpineActor("spine/ending/timemachine-top.skel", "static-closed", scale, true, new TextureAtlas[] {tmAtlas});
		tmParticlesActor = new SpineActor("spine/ending/timemachine-particles.skel", "static", scale, true, new TextureAtlas[] {tmAtlas});
						
		// The particles sit on the side the machine faces: machineX 1000 unflipped gives 790,
		// flipped gives 1180.
		float particlesX = machineX + (machineFlip ? 180 : -210);
		float particlesY = machineY;
		
		tmBottomActor.setName(TMBACK_KEY);
		tmTopActor.setName(TMTOP_KEY);
		
		tmBottomActor.setPosition(machineX, machineY);
		tmTopActor.setPosition(machineX, machineY);
		tmParticlesActor.setPosition(particlesX, particlesY);
		
		tmBottomActor.setFlipX(machineFlip);
		tmTopActor.setFlipX(machineFlip);
		tmParticlesActor.setFlipX(machineFlip);
		
		tmBottomActor.setColor(color);
		tmTopActor.setColor(color);
		tmParticlesActor.setColor(color);
		
		// Adding order sets draw order: bottom first, then top, then particles on top.
		tmGroup.addActor(tmBottomActor);
		tmGroup.addActor(tmTopActor);
		tmGroup.addActor(tmParticlesActor);
		addActor(tmGroup);
		
		// Listed in mDisposeList so the stage releases them on dispose.
		mDisposeList.add(tmBottomActor);
		mDisposeList.add(tmTopActor);
		mDisposeList.add(tmParticlesActor);
	}
	
	/**
	 * Plays once, without looping, on bottom and top only; fired by the jump-2 animation event.
	 */
	public void rattleTimeMachine()
	{
		tmBottomActor.setAnimation("rattle", false);
		tmTopActor.setAnimation("rattle", false);
	}
	
	/**
	 * Idle means the pointer is enabled and no dialog line is shown; act uses this before firing
	 * the alert.
	 */
	public boolean isDoingNothing()
	{
		return mPointerState == PointerState.ENABLED && !isLineShown();
	}
	
	/**
	 * Stops input, any hit and any walk so the ring animation plays cleanly; its "complete" event
	 * leads to moveToTimeMachine.
	 */
	public void showBracerAlert()
	{
		mPointerState = PointerState.HIDDEN;
		cancelHit();
		mKidActor.cancelWalk();		
		AudioPlayer.getInstance().playSound("sfx/bracer_vibrate");
		mKidActor.setSideAnimation("bracer-ring", mKidActor.isFlip(), new Callback<String>()
		{
			@Override
			public void onCallback(String data)
			{
				if ("complete".equals(data))
				{
					moveToTimeMachine();
				}				
			}
		});
	}
	
	public void moveToTimeMachine()
	{
		// Goes 200 units beside the machine, to the left when flipped. The walk is posted to run
		// on the next frame; on arrival a sound and blink play, and under the blink Lupin falls
		// and talks.
		float x = mMachineFlip ? mMachineX - 200 : mMachineX + 200;
		final float y = mMachineY;
		final float jumpX = x;
		Gdx.app.postRunnable(new Runnable()
		{
			@Override
			public void run()
			{
				moveKelvinTo(jumpX, y, new Callback<Void>()
				{
					@Override
					public void onCallback(Void data)
					{
						AudioPlayer.getInstance().playSound("sfx/time_travel");
		                HUDStage.getInstance().showBlinkFx(new Runnable()
		                {					
							@Override
							public void run()
							{
								showLupinFalling();
								showLupinTalk();
							}							
		                });											
					}				
				});
			}			
		});
	}
	
	public void showLupinFalling()
	{
		// With mMachineX 1000 unflipped, the camera goes to 1500 and the Lupin machine to 2100.
		// Camera follow is turned off first so the tween alone moves it.
		float cameraX = mMachineFlip ? mMachineX - 500 : mMachineX + 500;		
		float lupinX = mMachineFlip ? mMachineX - 1100 : mMachineX + 1100;
		float lupinY = mMachineY;
		
		chaseCamera(false);
        HUDStage.getInstance().hideBackpack();
        
        // One-step timeline moving the camera to (cameraX, 600) over 1 s, advanced by
        // mTweenManager.
        Timeline.createSequence().push(Tween.to(cameraData, CameraTweenAccessor.POSITION, 1.0f).target(cameraX, 600)
				.delay(0.0f)).start(mTweenManager);
        
		// Needs a Group named "backgroup" in the stage.
		Group backGroup = (Group) getRoot().findActor("backgroup");
		mLupinMachine = new LupinMachineActor(mMachineFlip, 0.75f, new Callback<String>()
		{
			@Override
			public void onCallback(String data)
			{
				// Events jump-1 and jump-2 animate the kid facing away from the machine's flip;
				// jump-2's own events rattle the machine and hide the kid's shadow. Every other
				// event name is passed to lupinSound.
				if ("jump-1".equals(data))
					mKidActor.setSideAnimation("jump-1", !mMachineFlip, null);
				else if ("jump-2".equals(data))
					mKidActor.setSideAnimation("jump-2", !mMachineFlip, new Callback<String>()
					{
						@Override
						public void onCallback(String data)
						{
							if ("time-machine-rattle".equals(data))
								rattleTimeMachine();
							else if ("shadow-off".equals(data))
								mKidActor.hideShadow();
						}
					});
				else 
					lupinSound(data);
			}			
		});
		mLupinMachine.setName(LUPIN_KEY);
		mLupinMachine.setPosition(lupinX, lupinY, Align.bottom);
		backGroup.addActor(mLupinMachine);
		mDisposeList.add(mLupinMachine);
	}
	
	/**
	 * Sends the bottom part back, starts the shot, and after 4 s leaves with the "jump" action
	 * through an action on this stage.
	 */
	public void lupinShoot()
	{
		moveMachineToBack();
		mLupinMachine.prepareShoot();
		addAction(Actions.delay(4.0f, Actions.run(new Runnable()
		{	
			@Override
			public void run()
			{
				changeStage("jump");
			}						
		})));
	}
	
	public void lupinSwitchManiac()
	{
		GameProgress.saveAchievement(AchievementManager.Achivements.BLAST_PAST);
	}
	
	/**
	 * Inside the blink callback: switch stage, restore camera follow and backpack, reset the idle
	 * timer so the alert can fire again, and detach the Lupin machine if it exists.
	 */
	public void changeStage(final String action)
	{
		AudioPlayer.getInstance().playSound("sfx/time_travel");
        HUDStage.getInstance().showBlinkFx(new Runnable()
        {					
			@Override
			public void run()
			{
				StageManager.getInstance().changeToStage(mStageDestiny, action);
				chaseCamera(true);
				HUDStage.getInstance().showBackpack();
				mTimerTrigger = false;
				mTime = 0;
				if (mLupinMachine != null)
					mLupinMachine.remove();
			}							
        });
	}
	
	@Override
	public void onShow(String from, final String action)
	{
		super.onShow(from, action);
		// No source stage means a fresh entry, so check the parts. On a jump from another stage,
		// input is re-enabled unless the source is "ending.gallery".
		if (from == null)
			checkHasEverthing();
		else if (KELVIN_JUMP.equals(action))
			onShowJump(!"ending.gallery".equals(from));
		else if (KELVIN_WALK.equals(action))
			onShowWalk();
	}
	
	private void onShowJump(final boolean enable)
	{
		// Target 200 beside the machine and 50 up; used only to turn the kid toward it.
		float jumpX = mMachineFlip ? mMachineX - 200 : mMachineX + 200 ;
		float jumpY = mMachineY + 50;
		
		// The bottom part stays in the background group during jump-3 and returns to the machine
		// group on "complete".
		moveMachineToBack();
		mKidActor.showShadow();
		mKidActor.lookToSide(jumpX, jumpY, !mMachineFlip);
		mKidActor.setSideAnimation("jump-3", !mMachineFlip, new Callback<String>()
		{
			@Override
			public void onCallback(String data)
			{
				if ("complete".equals(data))
				{
					moveMachineToFront();
					if (enable)
						mPointerState = PointerState.ENABLED;
				}
			}
		});
		tmParticlesActor.setAnimation("appear-newton", false);
	}
	
	private void onShowWalk()
	{
		// The kid looks toward a point 200 on the far side and 100 up, but walks to 100 beside the
		// machine on the near side.
		float jumpX = mMachineFlip ? mMachineX + 200 : mMachineX - 200;
		float jumpY = mMachineY + 100;
		
		final float walkX = mMachineFlip ? mMachineX - 100 : mMachineX + 100;
		final float walkY = mMachineY;
		
		// Red blocking is lifted so the walk can cross it, then restored on arrival.
		getPathsMap().removeBlockColor(Color.RED);
		moveMachineToBack();
		mKidActor.showShadow();
		mKidActor.lookToSide(jumpX, jumpY, !mMachineFlip);
		moveKelvinTo(walkX, walkY, new Callback<Void>()
		{
			@Override
			public void onCallback(Void data)
			{
				getPathsMap().addBlockColor(Color.RED);
				moveMachineToFront();
				mPointerState = PointerState.ENABLED;
			}
		});
		tmParticlesActor.setAnimation("appear-newton", false);
	}
	
	public void moveMachineToBack()
	{
		// Group.addActor takes the actor off its current parent, so this moves rather than
		// duplicates it.
		Group backGroup = (Group) getRoot().findActor("backgroup");
		backGroup.addActor(tmBottomActor);
	}
	
	public void moveMachineToFront()
	{
		Group tmGroup = (Group) getRoot().findActor("tmgroup");
		// toBack restores the creation order, with the bottom under the top and particles.
		tmGroup.addActor(tmBottomActor);
		tmBottomActor.toBack();
	}
	
	private void useWheelOnMachine()
	{
		// Input stays hidden from the start of the send until its callback re-enables it; the horn
		// and magnet versions below work the same way.
		mPointerState = PointerState.HIDDEN;
		sendWheel(new Runnable()
		{					
			@Override
			public void run()
			{
				mPointerState = PointerState.ENABLED;						
			}					
		});		
	}
	
	private void useMagnetOnMachine()
	{
		mPointerState = PointerState.HIDDEN;
		sendMagnet(new Runnable()
		{					
			@Override
			public void run()
			{
				mPointerState = PointerState.ENABLED;						
			}					
		});		
	}
	
	private void useHornOnMachine()
	{
		mPointerState = PointerState.HIDDEN;
		sendHorn(new Runnable()
		{					
			@Override
			public void run()
			{
				mPointerState = PointerState.ENABLED;						
			}					
		});		
	}	
	
	/**
	 * Posted to the next frame. On "complete", the part leaves the backpack and "send_wheel" is
	 * saved, the flag read by hasEverything and checkItemsAndSend, before the caller's runnable
	 * runs.
	 */
	private void sendWheel(final Runnable runnable)
	{
		Gdx.app.postRunnable(new Runnable()
		{
			@Override
			public void run()
			{
				moveMachineToBack();
				mKidActor.setSideAnimation("send-wheel", mKidActor.isFlip(), new Callback<String>()
				{
					@Override
					public void onCallback(String data)
					{
						if ("complete".equals(data))
						{
							moveMachineToFront();
							Backpack.getInstance().remove("wheel");
							GameProgress.saveEvent("send_wheel");
							runnable.run();
						}
					}
				});
			}			
		});
	}	
	
	private void sendMagnet(final Runnable runnable)
	{
		Gdx.app.postRunnable(new Runnable()
		{
			@Override
			public void run()
			{
				moveMachineToBack();
				mKidActor.setSideAnimation("send-magnet", mKidActor.isFlip(), new Callback<String>()
				{
					@Override
					public void onCallback(String data)
					{
						if ("complete".equals(data))
						{
							moveMachineToFront();
							Backpack.getInstance().remove("magnet");
							GameProgress.saveEvent("send_magnet");
							runnable.run();
						}
					}
				});
			}			
		});
	}	
	
	private void sendHorn(final Runnable runnable)
	{
		Gdx.app.postRunnable(new Runnable()
		{
			@Override
			public void run()
			{
				moveMachineToBack();
				mKidActor.setSideAnimation("send-horn", mKidActor.isFlip(), new Callback<String>()
				{
					@Override
					public void onCallback(String data)
					{
						if ("complete".equals(data))
						{
							moveMachineToFront();
							Backpack.getInstance().remove("horn");
							GameProgress.saveEvent("send_horn");
							runnable.run();
						}
					}
				});
			}			
		});
	}
	
	private boolean hasEverything()
	{
		Backpack backpack = Backpack.getInstance();
		
		// Each part counts if already sent or still carried; for example, horn sent plus magnet
		// and wheel in the backpack gives true.
		return	(GameProgress.findEvent("send_horn") || backpack.contains("horn")) &&
				(GameProgress.findEvent("send_magnet") || backpack.contains("magnet")) &&
				(GameProgress.findEvent("send_wheel") || backpack.contains("wheel"));
	}
	
	/**
	 * Each send's callback calls checkItemsAndSend again, chaining to the next part; unknown names
	 * do nothing.
	 */
	private void sendItem(String itemName)
	{
		if ("horn".equals(itemName))
		{
			sendHorn(new Runnable()
			{				
				@Override
				public void run()
				{
					checkItemsAndSend();
				}
			});
		}
		else if ("magnet".equals(itemName))
		{
			sendMagnet(new Runnable()
			{				
				@Override
				public void run()
				{
					checkItemsAndSend();
				}
			});
		}
		else if ("wheel".equals(itemName))
		{
			sendWheel(new Runnable()
			{				
				@Override
				public void run()
				{
					checkItemsAndSend();
				}
			});
		}
	}
	
	public void checkItemsAndSend()
	{
		// Once all three send events are saved, jump to the vault instead of sending.
		if (GameProgress.findEvent("send_horn") && GameProgress.findEvent("send_magnet") && GameProgress.findEvent("send_wheel"))
		{
			goToVault();
			return;
		}
		
		Backpack backpack = Backpack.getInstance();
		// Sends the first part not yet sent that is in the backpack, in the order horn, magnet,
		// wheel. If none qualifies, the chain stops here.
		if (!GameProgress.findEvent("send_horn") && backpack.contains("horn"))
			sendItem("horn");
		else if (!GameProgress.findEvent("send_magnet") && backpack.contains("magnet"))
			sendItem("magnet");
		else if (!GameProgress.findEvent("send_wheel") && backpack.contains("wheel"))
			sendItem("wheel");
	}
	
	public void checkHasEverthing()
	{
		// Runs only when all three parts are accounted for; the walk is posted to the next frame.
		if (hasEverything())
		{		
			Gdx.app.postRunnable(new Runnable()
			{
				@Override
				public void run()
				{
					moveToSendPosition();
				}				
			});
		}
	}
	
	public void moveToSendPosition()
	{
		// Input stays hidden for the whole sequence: walk 100 beside the machine, hide the
		// backpack, talk on the bracer, then show the display at (1400, 850) with the
		// "have.all.items" line.
		mPointerState = PointerState.HIDDEN;
		float walkX = mMachineFlip ? mMachineX - 100 : mMachineX + 100;
		final float walkY = mMachineY;
		
		getPathsMap().removeBlockColor(Color.RED);
		moveKelvinTo(walkX, walkY, new Callback<Void>()
		{
			@Override
			public void onCallback(Void data)
			{
		                HUDStage.getInstance().hideBackpack();
				mKidActor.talkOnBracer(new Callback<String>()
				{									
					@Override
					public void onCallback(String data)
					{
						if ("complete".equals(data))
						{
							HUDStage.getInstance().turnOnLise(1400, 850);					
							startTalking("have.all.items");
						}
					}
				});				
			}
		});
	}
	
	public void readyToSendItems()
	{
		// Turns the display off and lowers the bracer; sending starts when that animation reports
		// "complete".
		HUDStage.getInstance().turnOffLise();
		mKidActor.setSideAnimation("bracer-down", mKidActor.isFlip(), new Callback<String>()
		{
			@Override
			public void onCallback(String data)
			{
				if ("complete".equals(data))
				{
					checkItemsAndSend();
				}
			}
		});
	}
	
	private void goToVault()
	{
		// Target on the side away from the machine's facing, 150 across and 100 up: with mMachineX
		// 1000 unflipped it is 850. Arrival plays the travel sound and blink, then switches to
		// "ending.vault" with action "machine".
		float jumpX = mMachineFlip ? mMachineX + 150 : mMachineX - 150 ;
		final float jumpY = mMachineY + 100;
		final float walkX = jumpX;
		
		Gdx.app.postRunnable(new Runnable()
		{
			@Override
			public void run()
			{
				moveMachineToBack();
				moveKelvinTo(walkX, jumpY, new Callback<Void>()
				{
					@Override
					public void onCallback(Void data)
					{
						AudioPlayer.getInstance().playSound("sfx/time_travel");
						HUDStage.getInstance().showBlinkFx(new Runnable()
						{					
							@Override
							public void run()
							{
								StageManager.getInstance().changeToStage("ending.vault", "machine");							
							}							
						});																
					}
				});
			}			
		});
	}
	
	@Override
	public void dispose()
	{
		super.dispose();
		// After the inherited dispose, the three ending music tracks are stopped.
		AudioPlayer.getInstance().stopMusic("mfx/ending/ending_intro", "mfx/ending/ending_theme", "mfx/ending/ending_credits");
	}	
	
	public void showLupinTalk()
	{
		if (!GameProgress.findDialog("lupin.appear.1")) 
			startTalking("lupin.appear.1");
		else if (!GameProgress.findDialog("lupin.appear.2")) 
			startTalking("lupin.appear.2");
		else if (!GameProgress.findDialog("lupin.appear.3")) 
			startTalking("lupin.appear.3");
		else if (!GameProgress.findDialog("lupin.appear.4")) 
			startTalking("lupin.appear.4");
		else if (!GameProgress.findDialog("lupin.appear.5")) 
			startTalking("lupin.appear.5");
		else if (!GameProgress.findDialog("lupin.appear.6")) 
			startTalking("lupin.appear.6");
		else if (!GameProgress.findDialog("lupin.appear.7")) 
			startTalking("lupin.appear.7");
		else if (!GameProgress.findDialog("lupin.appear.8")) 
			startTalking("lupin.appear.8");
		else
			startTalking("lupin.appear.9");
	}
	
	public void lupinSound(String data)
	{
		// Maps animation event names to sound paths; unmatched names play nothing.
		if ("sound-lupin-appear".equals(data))
			AudioPlayer.getInstance().playSound("sfx/ending/lupin-appear");
		else if ("sound-robo-fall".equals(data))
			AudioPlayer.getInstance().playSound("sfx/ending/robo-fall");
		else if ("sound-robo-1".equals(data))
			AudioPlayer.getInstance().playSound("sfx/ending/robo-1");
		else if ("sound-robo-2".equals(data))
			AudioPlayer.getInstance().playSound("sfx/ending/robo-2");
		else if ("sound-robo-3".equals(data))
			AudioPlayer.getInstance().playSound("sfx/ending/robo-3");
		else if ("sound-robo-4".equals(data))
			AudioPlayer.getInstance().playSound("sfx/ending/robo-4");
		else if ("sound-robo-blast".equals(data))
			AudioPlayer.getInstance().playSound("sfx/ending/robo-blast");
		else if ("sound-robo-charge".equals(data))
			AudioPlayer.getInstance().playSound("sfx/ending/robo-charge");
		else if ("sound-robo-shoot".equals(data))
			AudioPlayer.getInstance().playSound("sfx/ending/robo-shoot");
		else if ("sound-robo-bath".equals(data))
			AudioPlayer.getInstance().playSound("sfx/ending/robo-bath");
		else if ("sound-robo-bath-2".equals(data))
			AudioPlayer.getInstance().playSound("sfx/ending/robo-bath-2");
		else if ("sound-robo-iron-1".equals(data))
			AudioPlayer.getInstance().playSound("sfx/ending/robo-iron-1");
		else if ("sound-robo-iron-2".equals(data))
			AudioPlayer.getInstance().playSound("sfx/ending/robo-iron-2");
		else if ("sound-robo-iron-3".equals(data))
			AudioPlayer.getInstance().playSound("sfx/ending/robo-iron-3");
		else if ("sound-lupin-fall".equals(data))
			AudioPlayer.getInstance().playSound("sfx/ending/lupin-fall");		
	}
	
	/**
	 * Both need the Lupin machine that showLupinFalling creates.
	 */
	public void lupinYell()
	{
		mLupinMachine.yell();
	}
	
	public void lupinEnough()
	{
		mLupinMachine.enough();
	}
}
