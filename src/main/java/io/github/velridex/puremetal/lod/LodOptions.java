/*
 * Builds the terrain LOD on/off toggle and the ratio slider as stock Minecraft option instances,
 * with names and tooltips taken from translation keys. Both options read their starting value from
 * TerrainLodConfig and write changes back to it. A change that the config setter reports with true
 * triggers a full chunk reload through the level extractor.
 */
package io.github.velridex.puremetal.lod;

import io.github.velridex.puremetal.Lang;

import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

/** Global LOD controls for Minecraft's stock video settings UI. */
public final class LodOptions {
   private LodOptions() {}

   public static Component enabledName() {
      return Lang.text("puremetal.options.terrainLod");
   }

   public static Component ratioName() {
      return Lang.text("puremetal.options.terrainLodRatio");
   }

   public static Component enabledTooltip() {
      return Lang.text("puremetal.options.terrainLod.tooltip");
   }

   public static Component ratioTooltip() {
      return Lang.text("puremetal.options.terrainLodRatio.tooltip");
   }

   private static void reloadChunks() {
      var mc = Minecraft.getInstance();
      // When there is no level extractor, nothing is reloaded.
      if (mc.levelExtractor != null) {
         mc.levelExtractor.allChanged();
      }
   }

   /** The LOD toggle and ratio slider as stock option instances. */
   public static OptionInstance<?>[] vanilla() {
      return new OptionInstance<?>[] {
         Lang.withCaption(
            OptionInstance.createBoolean(
               "puremetal.options.terrainLod",
               value -> Tooltip.create(LodOptions.enabledTooltip()),
               (caption, value) -> value ? CommonComponents.OPTION_ON : CommonComponents.OPTION_OFF,
               TerrainLodConfig.enabled(),
               value -> {
                  // Chunks are reloaded only when setEnabled returns true.
                  if (TerrainLodConfig.setEnabled(value)) {
                     reloadChunks();
                  }
               }
            ),
            LodOptions.enabledName()
         ),
         new OptionInstance<>(
            "puremetal.options.terrainLodRatio",
            value -> Tooltip.create(LodOptions.ratioTooltip()),
            (caption, value) -> Options.genericValueLabel(LodOptions.ratioName(), LodOptions.ratioLabel(value)),
            new OptionInstance.IntRange(TerrainLodConfig.MIN_RATIO, TerrainLodConfig.MAX_RATIO, false),
            TerrainLodConfig.ratioPercent(),
            value -> {
               // A ratio change reloads chunks only when setRatioPercent returns true and LOD is
               // enabled. While LOD is off, the new value is only stored.
               if (TerrainLodConfig.setRatioPercent(value) && TerrainLodConfig.enabled()) {
                  reloadChunks();
               }
            }
         )
      };
   }

   /**
    * Example: 75 gives the label 75%.
    */
   public static Component ratioLabel(int percent) {
      return Component.literal(percent + "%");
   }
}
